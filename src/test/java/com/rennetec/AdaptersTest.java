/*
 * Checks how the MoPub, Flurry and DFP network types load and show, against Host's loopback
 * WebSocket server and listener. Each test builds a one-item waterfall from JSON and loads it, and
 * Host's listener shows the ad once it is ready. The DFP tests also read what the server got: the
 * tag request and the fill report. The report's tag comes from Host's answer, or from the fallback
 * or available tags when the server is down or local bidding is on.
 */
package com.rennetec;

import static com.rennetec.Host.waterfallJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rennetec.network.AdResult;

import io.reactivex.observers.TestObserver;

import okhttp3.mockwebserver.MockWebServer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * An unclosed DFP item, so that a test can append more keys before the closing brace.
     */
    private static final String DFP = "{'type':'dfp','position':0,'publisherId':'/6499/','clientId':'client-1','fallbackTag':'fallback'";

    private Host host;

    @Before
    public void setUp() throws Exception {
        // Answers each tag request with gold, which the DFP fill report then carries.
        host = new Host("gold");
    }

    @After
    public void tearDown() throws Exception {
        host.server.shutdown();
    }

    /**
     * Waits for a close, then requires exactly this sequence from the network at order 0; Host
     * shows the ad from onAdReady, so ready is followed by displayed.
     */
    private void assertShown(String type) throws Exception {
        assertTrue(host.awaitEvent("closed"));
        assertEquals(Arrays.asList("ready " + type + " 0", "displayed " + type + " 0", "closed " + type + " 0"), host.events);
    }

    @Test
    @Config(qualifiers = "land")
    public void moPubInLandscapeLoadsTheLandscapeUnit() throws Exception {
        Waterfall waterfall = host.build(waterfallJson(false,
                "{'type':'mopub','position':0,'portraitAdUnitId':'mopub-nofill','landscapeAdUnitId':'mopub-landscape'}"));
        waterfall.load(false, null);

        assertShown("mopub");
        Waterfall next = host.build(waterfallJson(false, "{'type':'mopub','position':0,'portraitAdUnitId':'mopub-portrait','landscapeAdUnitId':'mopub-land'}"));
        // Loads the first network directly, right after the build, and idles the main looper so
        // that its result is emitted before the check.
        TestObserver<AdResult> loadRightAfterTheBuild = next.get(0).loadAd(null).test();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loadRightAfterTheBuild.values().get(0).isFill());
    }

    @Test
    public void flurryFillsAndShowsWhetherOrNotItsSessionIsActive() throws Exception {
        Waterfall waterfall = host.build(waterfallJson(false, "{'type':'flurry','position':0,'apiKey':'key','adSpace':'space'}"));
        waterfall.load(false, null);

        assertShown("flurry");
        // Cleared so that the second assertShown compares only the second run's events;
        // FlurryAgent keeps its session flag in a static field, so once it is set it stays set for
        // the second build.
        host.events.clear();
        Waterfall next = host.build(waterfallJson(false, "{'type':'flurry','position':0,'apiKey':'key','adSpace':'space-2'}"));
        next.load(false, null);

        assertShown("flurry");
    }

    @Test
    public void dfpLoadsTheTagThatTheServerAnswers() throws Exception {
        Waterfall waterfall = host.build(waterfallJson(false, DFP + "}"));
        waterfall.load(false, null);

        assertShown("dfp");
        JSONObject request = host.awaitMessage("tag");
        // The tag request carries the API token as clientId and the item's clientId as adunit.
        assertEquals(Host.API_TOKEN, request.getString("clientId"));
        assertEquals("client-1", request.getString("adunit"));
        JSONObject item = host.awaitMessage("fillReport").getJSONArray("items").getJSONObject(0);
        assertEquals("gold", item.getString("tag"));
        assertEquals(false, item.getJSONObject("extra").getBoolean("isLocalBid"));
    }

    @Test
    public void dfpTakesTheFallbackTagWhenTheServerFails() throws Exception {
        // Started only to obtain a port and then shut down, so the socket connects to a closed
        // port and no tag answer ever comes.
        MockWebServer down = new MockWebServer();
        down.start();
        BidSocket socket = new BidSocket("ws://" + down.getHostName() + ":" + down.getPort() + "/");
        down.shutdown();
        Waterfall waterfall = host.build(waterfallJson(false, DFP + "}"), socket);
        waterfall.load(false, null);

        assertShown("dfp");
        assertEquals("fallback", waterfall.get(0).getAdUnit());
    }

    @Test
    public void localBidDfpStepsDownPastATagThatGaveNoFill() throws Exception {
        Waterfall waterfall = host.build(waterfallJson(false,
                DFP + ",'localBid':true,'downgradeEnabled':true,'availableTags':['tag-nofill','tag-2']}"));
        waterfall.load(false, null);
        // The first load gives no fill, and with downgradeEnabled the session should then move on
        // to tag-2.
        assertTrue(host.awaitEvent("no fill"));
        host.awaitMessage("fillReport");
        // awaitMessage returns the first matching message, so the first report has to be removed
        // before waiting for the second.
        host.messages.clear();

        waterfall.load(false, null);
        assertTrue(host.awaitEvent("closed"));
        JSONObject extra = host.awaitMessage("fillReport").getJSONArray("items").getJSONObject(0).getJSONObject("extra");
        assertEquals(true, extra.getBoolean("isLocalBid"));
        assertEquals("tag-2", extra.getString("adunit"));
    }
}
