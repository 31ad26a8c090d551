/*
 * Drives Waterfall through Host's loopback server and listener. It checks how items in the server
 * JSON become networks, how flat, prioritized and instant loads pick and show a fill, and what the
 * fill and show reports carry. It also checks that a load arriving during another load is run
 * again, and that a failed show falls to the next ready network. Facebook items fill unless their
 * placement id contains nofill. Two tests add their own BaseNetwork, either to control the results
 * or to see the extras.
 */
package com.rennetec;

import static com.rennetec.Host.json;
import static com.rennetec.Host.waterfallJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.rennetec.network.AdResult;
import com.rennetec.network.BaseNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host("gold");
    }

    @After
    public void tearDown() throws Exception {
        host.server.shutdown();
    }

    /**
     * Builds one facebook item; a placementId containing nofill makes that item give no fill.
     */
    private static String facebook(int position, int priority, String placementId) {
        return "{'type':'facebook','position':" + position + ",'priority':" + priority + ",'placementId':'" + placementId + "'}";
    }

    /**
     * Lists the fill flag of each report item, in report order.
     */
    private static List<Boolean> fills(JSONObject report) throws Exception {
        List<Boolean> fills = new ArrayList<>();
        JSONArray items = report.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            fills.add(items.getJSONObject(i).getBoolean("fill"));
        }
        return fills;
    }

    @Test
    public void buildSkipsUnknownTypesClosesUpPositionsAndReadsPriorities() {
        // The items include an unknown type at position 1 and a unityads item at position 2 with
        // no priority.
        Waterfall waterfall = host.build(waterfallJson(true,
                facebook(0, 2, "fb-a"),
                "{'type':'unknown','position':1,'priority':0}",
                "{'type':'unityads','position':2}",
                facebook(3, 1, "fb-b")));

        List<String> built = new ArrayList<>();
        for (BaseNetwork network : waterfall) {
            built.add(network.getOrder() + " " + network.getTag() + " " + network.getWeight());
        }
        // The unknown type is dropped and the rest are renumbered 0, 1, 2 from positions 0, 2, 3;
        // the missing priority reads as weight 0.
        assertEquals(Arrays.asList("0 facebook 2", "1 unityads 0", "2 facebook 1"), built);
    }

    @Test
    public void statusNotSuccessBuildsNoNetworksAndAFatalErrorAnEmptyWaterfall() throws Exception {
        Waterfall waterfall = host.build(json("{'waterfall':{'status':'error','msg':'bad token','waterfallId':'w1','ttl':60,'items':["
                + facebook(0, 0, "fb-a") + "]}}"));
        // A status other than success builds no networks, even when an item is listed.
        assertTrue(waterfall.isEmpty());
        waterfall.load(false, null);
        waterfall.load(false, null);
        // Waits on a count, because awaitEvent would return after the first no fill; each load of
        // the empty waterfall gives one.
        assertTrue(host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(host.events, "no fill") == 2;
            }
        }));

        // A fatal error with no ttl key still gets a ttl of 15.
        Waterfall fatal = host.build(json("{'waterfall':{'status':'error','msg':'banned','isFatalError':true}}"));
        assertTrue(fatal.isEmpty());
        assertEquals(15, fatal.getTtl());
    }

    @Test
    public void flatLoadGivesTheFirstFillInPositionOrderAndReportsFills() throws Exception {
        Waterfall waterfall = host.build(waterfallJson(false, facebook(0, 0, "fb-nofill"), facebook(1, 0, "fb-b"), facebook(2, 0, "fb-c")));
        waterfall.load(false, new Bundle());

        assertTrue(host.awaitEvent("closed"));
        // fb-nofill at position 0 fails, so position 1 is the first fill and is the only one
        // readied and shown.
        assertEquals(Arrays.asList("ready facebook 1", "displayed facebook 1", "closed facebook 1"), host.events);
        // A flat load asks all three networks: position 2 filled too but was not shown.
        assertEquals(Arrays.asList(false, true, true), fills(host.awaitMessage("fillReport")));
    }

    @Test
    public void noFillNetworksAnswerNoFill() throws Exception {
        List<String> items = new ArrayList<>();
        for (String type : new String[] {"amazonads", "applovin", "chartboost", "inmobi", "ironsource", "startapp", "unityads"}) {
            // Positions 0 to 6 come from the list size before each add.
            items.add("{'type':'" + type + "','position':" + items.size() + "}");
        }
        Waterfall waterfall = host.build(waterfallJson(false, items.toArray(new String[0])));
        waterfall.load(false, null);

        assertTrue(host.awaitEvent("no fill"));
        assertEquals(Collections.nCopies(7, false), fills(host.awaitMessage("fillReport")));
    }

    @Test
    public void prioritizedLoadAsksTheNextGroupAfterANoFill() throws Exception {
        // priorityEnabled is true, so weights 0 and 1 form two groups that are asked one after the
        // other.
        Waterfall waterfall = host.build(waterfallJson(true, facebook(0, 0, "fb-nofill"), facebook(1, 1, "fb-b")));
        waterfall.load(false, null);

        assertTrue(host.awaitEvent("closed"));
        assertEquals(Arrays.asList("ready facebook 1", "displayed facebook 1", "closed facebook 1"), host.events);
    }

    @Test
    public void prioritizedLoadLeavesLaterGroupsAloneAfterAFillAndReportsTheGroupAsked() throws Exception {
        Waterfall waterfall = host.build(waterfallJson(true, facebook(0, 0, "fb-a"), facebook(1, 1, "fb-b")));
        waterfall.load(false, null);

        assertTrue(host.awaitEvent("closed"));
        assertEquals(Arrays.asList("ready facebook 0", "displayed facebook 0", "closed facebook 0"), host.events);
        // Only the group that was asked is reported, here one item, and the weight 1 network was
        // never loaded.
        assertEquals(Arrays.asList(true), fills(host.awaitMessage("fillReport")));
        assertEquals(false, waterfall.get(1).isReady());
    }

    @Test
    public void prioritizedLoadHandsItsExtrasToTheNetworks() throws Exception {
        // An empty prioritized waterfall, so the added network is its only one.
        Waterfall waterfall = host.build(waterfallJson(true));
        final Bundle[] heard = new Bundle[1];
        BaseNetwork<Object> network = new BaseNetwork<Object>() {
            @Override
            public Observable<AdResult> loadAd(Bundle extras) {
                heard[0] = extras;
                return Observable.just(new AdResult(this, false));
            }

            @Override
            public void show() {
            }
        };
        // Order and weight are set by hand, since built networks get them from their JSON.
        network.setOrder(0);
        network.setWeight(0);
        waterfall.add(network);
        Bundle extras = new Bundle();
        waterfall.load(false, extras);

        assertTrue(host.awaitEvent("no fill"));
        // The same Bundle instance passed to load reaches loadAd.
        assertSame(extras, heard[0]);
    }

    @Test
    public void prioritizedLoadStaysLoadingThroughItsNextGroupSoALoadMeanwhileWaits() throws Exception {
        Waterfall waterfall = host.build(waterfallJson(true, facebook(0, 0, "fb-nofill")));
        final List<ObservableEmitter<AdResult>> asked = Collections.synchronizedList(new ArrayList<ObservableEmitter<AdResult>>());
        final BaseNetwork<Object> network = new BaseNetwork<Object>() {
            @Override
            public Observable<AdResult> loadAd(Bundle extras) {
                // Never emits on its own: each subscription stores its emitter so that the test
                // decides when the group answers.
                return Observable.create(new ObservableOnSubscribe<AdResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<AdResult> emitter) {
                        asked.add(emitter);
                    }
                });
            }

            @Override
            public void show() {
            }
        };
        network.setOrder(1);
        network.setWeight(1);
        waterfall.add(network);
        waterfall.load(false, null);
        // Group 0 gave no fill and group 1 is now subscribed but unanswered, so the waterfall is
        // still loading.
        assertTrue(host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return asked.size() == 1;
            }
        }));
        assertTrue(waterfall.isLoading());
        // This second load arrives mid-load and waits.
        waterfall.load(false, null);

        // Answering no fill ends the first load; the waiting load then asks group 1 again, which
        // makes the second subscription.
        asked.get(0).onNext(new AdResult(network, false));
        asked.get(0).onComplete();
        assertTrue(host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return asked.size() == 2;
            }
        }));
        assertTrue(waterfall.isLoading());
        asked.get(1).onNext(new AdResult(network, false));
        asked.get(1).onComplete();
        assertTrue(host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One no fill per load, two in all.
                return Collections.frequency(host.events, "no fill") == 2;
            }
        }));
    }

    @Test
    public void instantLoadShowsAtOnceAndReportsTheShow() throws Exception {
        Waterfall waterfall = host.build(waterfallJson(false, facebook(0, 0, "fb-nofill"), facebook(1, 0, "fb-b")));
        // An instant load shows the fill without calling onAdReady, so no ready event is heard.
        waterfall.load(true, null);

        assertTrue(host.awaitEvent("closed"));
        assertEquals(Arrays.asList("displayed facebook 1", "closed facebook 1"), host.events);
        JSONObject show = host.awaitMessage("showAd");
        assertEquals(Host.API_TOKEN, show.getString("apiToken"));
        assertEquals(Host.PACKAGE_NAME, show.getString("package"));
        // waterfallId comes from the JSON, and waterfallPositionKey is the order of the shown
        // network, here 1.
        assertEquals("w1", show.getString("waterfallId"));
        assertEquals("facebook", show.getString("network"));
        assertEquals(1, show.getInt("waterfallPositionKey"));
    }

    @Test
    public void showThatThrowsFallsToTheNextReadyNetwork() throws Exception {
        // Host(null) never answers tag requests; this listener records readiness without showing,
        // and its display callback throws for the order 0 network.
        Host failing = new Host(null) {
            @Override
            public void onAdReady(BaseNetwork network) {
                events.add("ready " + network.getTag() + " " + network.getOrder());
            }

            @Override
            public void onAdDisplayed(BaseNetwork network) {
                super.onAdDisplayed(network);
                if (network.getOrder() == 0) {
                    throw new IllegalStateException("display failed");
                }
            }
        };
        Waterfall waterfall = failing.build(waterfallJson(false, facebook(0, 0, "fb-a"), facebook(1, 0, "fb-b")));
        waterfall.load(false, null);
        // Waits for the fill report so that both networks have loaded before the show.
        failing.awaitMessage("fillReport");
        waterfall.showAd(waterfall.get(0));

        assertTrue(failing.awaitEvent("closed"));
        // This flat load gives one ready event; the throw from order 0's display makes showAd go
        // on to order 1.
        assertEquals(Arrays.asList("ready facebook 0", "displayed facebook 0", "displayed facebook 1", "closed facebook 1"), failing.events);
        // This Host has its own server, which tearDown does not shut down.
        failing.server.shutdown();
    }

    @Test
    public void loadDuringALoadIsRunAgainWhenItEnds() throws Exception {
        Waterfall waterfall = host.build(waterfallJson(false, facebook(0, 0, "fb-a")));
        waterfall.load(false, null);
        // The second load is issued while the first is still running.
        waterfall.load(false, null);

        assertTrue(host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(host.events, "closed facebook 0") == 2;
            }
        }));
        // Both loads readied and showed the same network.
        assertEquals(2, Collections.frequency(host.events, "ready facebook 0"));
    }
}
