/*
 * Holds an ordered list of ad networks, built from a server JSON reply by the nested Gson
 * deserializer, which sorts the networks by position and renumbers them so that each order equals
 * its list index. load() asks the networks for ads in parallel on computation threads, either all
 * at once or, when prioritized, group by group in ascending weight. Each result is stored at its
 * order index, and the lowest-order fill is used once every earlier position has come back empty:
 * it goes to the listener as ready, or is shown at once. On completion the code reports no fill
 * when needed, starts any reload queued meanwhile, and sends a fill report over the bid socket.
 * Showing an ad sends a pending show report, and if show throws it falls back to a later ready
 * network.
 */
package com.rennetec;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rennetec.network.AdResult;
import com.rennetec.network.AmazonAdNetwork;
import com.rennetec.network.AppLovinAdNetwork;
import com.rennetec.network.BaseNetwork;
import com.rennetec.network.ChartboostAdNetwork;
import com.rennetec.network.FacebookNetwork;
import com.rennetec.network.FlurryAdNetwork;
import com.rennetec.network.InMobiAdNetwork;
import com.rennetec.network.IronSourceAdNetwork;
import com.rennetec.network.MoPubAdNetwork;
import com.rennetec.network.StartAppAdNetwork;
import com.rennetec.network.UnityAdsNetwork;
import com.rennetec.network.doubleclick.DfpNetwork;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Extends ArrayList, so the list itself is the waterfall, and after parsing a network's order is
 * also its index in it.
 */
class Waterfall extends ArrayList<BaseNetwork> {
    private String waterfallId;
    private long ttl;
    /**
     * load and the completion callbacks change these flags under the instance lock; a load that
     * arrives while loading is kept as a single pending reload, and autoShow is cleared when a
     * load completes. Because prioritized starts true, grouped loading is used unless the server
     * sends priorityEnabled false.
     */
    private boolean loading = false, reloadPending = false, pendingReloadInstant = false, autoShow = false, loadFromCache = false, prioritized = true;
    private String packageName, apiToken;
    private BidSocket client;
    private static String logTag = "Waterfall";
    /**
     * Built just before a fill is shown, and sent by sendCpmReport after show succeeds, which then
     * clears it.
     */
    private JSONObject pendingCpmReport;
    /**
     * Each network's loadAd is cut off after this many seconds, and the timeout becomes a no-fill
     * result through onErrorReturnItem.
     */
    private int timeoutSeconds = 10;
    private AdCallback listener;

    public boolean isLoadFromCache() {
        return loadFromCache;
    }

    public void setListener(AdCallback listener) {
        this.listener = listener;
    }

    /**
     * Carries the Activity, socket, credentials and listener that the network constructors need,
     * since the JSON alone cannot supply them.
     */
    static class WaterfallDeserializer implements JsonDeserializer<Waterfall> {
        private Activity activity;
        private BidSocket client;
        private String apiToken, packageName;
        private AdCallback listener;

        public WaterfallDeserializer(Activity activity, BidSocket client, String apiToken, String packageName, AdCallback listener) {
            this.activity = activity;
            this.client = client;
            this.apiToken = apiToken;
            this.packageName = packageName;
            this.listener = listener;
        }

        /**
         * Expects a root object with a "waterfall" member. A non-success status logs the server
         * message; if isFatalError is true it returns an empty waterfall with defaults, otherwise
         * it builds an empty waterfall with the required waterfallId and ttl and returns it before
         * reading items.
         */
        public Waterfall parseWaterfall(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String msg;
            JsonObject jsonWaterfall = json.getAsJsonObject().get("waterfall").getAsJsonObject();
            if (!jsonWaterfall.get("status").getAsString().equals("success")){
                msg = null;
                // The message key may be absent, so reading it is guarded and the log then prints
                // null.
                try {
                    msg = jsonWaterfall.get("msg").getAsString();
                }catch (Exception e){
                    e.printStackTrace();
                }
                Log.e("Adflow", "Fatal error: " + msg);
                Log.e("Adflow", "Contact Adflow support for any inquiry - support@adflow.example");
                if (jsonWaterfall.has("isFatalError") && jsonWaterfall.get("isFatalError").getAsBoolean()){
                    String waterfallId = jsonWaterfall.has("waterfallId") ? jsonWaterfall.get("waterfallId").getAsString() : "";
                    // Without ttl the fatal waterfall gets 15; without an id it gets an empty
                    // string.
                    long ttl = jsonWaterfall.has("ttl") ? jsonWaterfall.get("ttl").getAsLong() : 15;
                    Waterfall fatalWaterfall = new Waterfall(client, packageName, apiToken, waterfallId, ttl);
                    fatalWaterfall.setListener(listener);
                    return fatalWaterfall;
                }
            }
            // Here waterfallId and ttl are read without has() checks, so when either key is absent
            // Gson's get returns null and the call throws.
            Waterfall waterfall = new Waterfall(client, packageName, apiToken, jsonWaterfall.get("waterfallId").getAsString(), jsonWaterfall.get("ttl").getAsLong());
            waterfall.setListener(listener);
            // priorityEnabled is optional; a value that is not a boolean is logged and the default
            // true is kept.
            if (jsonWaterfall.has("priorityEnabled")) {
                try {
                    waterfall.setPrioritized(jsonWaterfall.get("priorityEnabled").getAsBoolean());
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            // A non-success status reaches this point only when the error is not fatal, and it
            // yields a waterfall with no networks.
            if (!jsonWaterfall.get("status").getAsString().equals("success")){
                return waterfall;
            }
            JsonArray waterfallItems = jsonWaterfall.get("items").getAsJsonArray();
            Timber.tag("WaterfallDeserializer").i(jsonWaterfall.toString(), new Object[0]);
            // number of skipped items so far, used to keep positions contiguous
            int skippedItems = 0;
            // Each item is parsed inside its own try, so one malformed item is counted as skipped
            // instead of ending the whole parse.
            for (int i=0;i<waterfallItems.size();i++) {
                try {
                    JsonObject currentItem = waterfallItems.get(i).getAsJsonObject();
                    BaseNetwork network = null;
                    // An unknown type leaves network null, and the item is then counted as
                    // skipped.
                    switch (currentItem.get("type").getAsString()) {
                        case "facebook":
                            network = new FacebookNetwork(activity, currentItem);
                            break;
                        case "applovin":
                            network = new AppLovinAdNetwork(activity);
                            break;
                        case "chartboost":
                            network = new ChartboostAdNetwork(activity, currentItem);
                            break;
                        case "mopub":
                            network =  new MoPubAdNetwork(activity, currentItem);
                            break;
                        case "dfp":
                            network =  new DfpNetwork(activity, client, currentItem, apiToken, packageName);
                            break;
                        case "unityads":
                            network =  new UnityAdsNetwork(activity, currentItem);
                            break;
                        case "ironsource":
                            network =  new IronSourceAdNetwork(activity, currentItem);
                        break;
                        case "startapp":
                            network =  new StartAppAdNetwork(activity, currentItem);
                            break;
                        case "amazonads":
                            network =  new AmazonAdNetwork(activity, currentItem);
                            break;
                        case "inmobi":
                            network =  new InMobiAdNetwork(activity, currentItem);
                            break;
                        // As the last case, this one needs no break.
                        case "flurry":
                            network =  new FlurryAdNetwork(activity, currentItem);
                        // add new "waterfall" network here
                    }
                    if (network != null) {
                        network.setListener(listener);
                        // Subtracting the skipped count closes the gaps. For example, with
                        // positions 0,1,2,3 and item 1 of an unknown type, the items get orders 0,
                        // 2-1=1 and 3-1=2.
                        network.setOrder(currentItem.get("position").getAsInt() - skippedItems);
                        network.setTag(currentItem.get("type").getAsString());
                        // Without a priority key the weight is 0. loadByGroups loads networks of
                        // equal weight together, lowest weight first.
                        network.setWeight(currentItem.has("priority") ? currentItem.get("priority").getAsInt() : 0);
                        waterfall.add(network);
                    }
                    else {
                        skippedItems++;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    skippedItems++;
                }
            }
            // Positions may arrive out of array order, so the networks are sorted by their
            // computed order first.
            Collections.sort(waterfall, new Comparator<BaseNetwork>() {
                public int compare(BaseNetwork a1, BaseNetwork a2) {
                    return a1.getOrder().compareTo(a2.getOrder());
                }
            });
            // The orders are renumbered to match list indices, because load and showAd index
            // fireResult and get() by order. For example, orders 0,2,5 become 0,1,2.
            for (int i=0;i<waterfall.size();i++){
                try {
                    if (waterfall.get(i).getOrder() != i){
                        waterfall.get(i).setOrder(i);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return waterfall;
        }

        @Override
        public Waterfall deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parseWaterfall(json, typeOfT, context);
        }
    }

    /**
     * Used for a waterfall loaded from cache: it has no id, credentials or networks yet, and ttl
     * stays 0.
     */
    public Waterfall(BidSocket client, boolean loadFromCache) {
        this.client = client;
        this.loadFromCache = loadFromCache;
    }

    public Waterfall(BidSocket client, String packageName, String apiToken, String waterfallId, long ttl) {
        this.client = client;
        this.waterfallId = waterfallId;
        this.ttl = ttl;
        this.packageName = packageName;
        this.apiToken = apiToken;
    }

    public void setPrioritized(boolean prioritized) {
        this.prioritized = prioritized;
    }

    /**
     * One result array and one position counter are shared by all groups, so indices stay global
     * orders. Groups come from a TreeMap in ascending weight order. load calls this while holding
     * the lock.
     */
    public synchronized void loadByGroups(final boolean instantAd, final Bundle extras){
        final AdResult[] fireResult = new AdResult[size()];
        final AtomicInteger currentPosition = new AtomicInteger();
        final int waterfallSize = size();
        final Iterator<List<BaseNetwork>> groupIterator = groupByPriority().values().iterator();

        loadNextGroup(groupIterator, fireResult, currentPosition, waterfallSize, instantAd, extras);
    }

    /**
     * With no group left, this reports no fill and clears loading. Otherwise it requests every
     * network in the group in parallel. On completion it moves to the next group only while the
     * current position lacks a fill, so later groups are skipped once an ad is found.
     */
    private void loadNextGroup(final Iterator<List<BaseNetwork>> groupIterator, final AdResult[] fireResult, final AtomicInteger currentPosition, final int waterfallSize, final boolean instantAd, final Bundle extras){
        if (!groupIterator.hasNext()){
            Timber.tag(logTag).i("No fill for you ;)", new Object[0]);
            loading = false;
            if (listener != null)
                listener.onNoFill();
            return;
        }
        List<BaseNetwork> group = groupIterator.next();
        StringBuilder groupDebug = new StringBuilder("New group:\n");
        for (BaseNetwork network : group){
            groupDebug.append("\t" + network.getTag() + "\n");
        }
        Timber.tag(logTag).e(groupDebug.toString(), new Object[0]);
        requestAds(group, extras).doOnNext(new Consumer<AdResult>() {
            @Override
            public void accept(AdResult adResult) throws Exception {
                // A result whose order lies outside the range is ignored.
                int order = adResult.getNetwork().getOrder();
                if (order < 0 || order > waterfallSize){
                    return;
                }
                fireResult[order] = adResult;
                Timber.tag(logTag).i(fireResult[order].getNetwork().getTag() + " " + fireResult[order].isFill(), new Object[0]);
                // Only a result at the current position moves the cursor; results that arrive
                // early are stored and picked up by the chain loop. Example: orders 0,1,2 where 2
                // fills first and is stored, then 1 returns no fill and is stored, then 0 returns
                // no fill; the cursor goes to 1 (no fill), then to 2 (fill), which becomes ready.
                if (order == currentPosition.get()) {
                    if (adResult.isFill()) {
                        Timber.tag(logTag).i("OnAdReady " + fireResult[currentPosition.get()].getNetwork().getTag(), new Object[0]);
                        // direct fill
                        if (autoShow || instantAd) {
                            pendingCpmReport = buildShowAdReport(fireResult[currentPosition.get()]);
                            showAd(fireResult[currentPosition.get()].getNetwork());
                        } else {
                            if (listener != null)
                                listener.onAdReady(fireResult[currentPosition.get()].getNetwork());
                        }
                        // Returning leaves the cursor on the filled slot, which the completion
                        // check reads to tell fill from no fill.
                        return;
                    }
                    currentPosition.incrementAndGet();
                    // Stored no-fill results are skipped; the loop stops at the first slot whose
                    // network has not answered yet.
                    while (currentPosition.get() < waterfallSize && fireResult[currentPosition.get()] != null) {
                        if (!fireResult[currentPosition.get()].isFill()){
                            currentPosition.incrementAndGet();
                            continue;
                        }
                        Timber.tag(logTag).i("OnAdReady(Chain) " + fireResult[currentPosition.get()].getNetwork().getTag(), new Object[0]);
                        if (autoShow || instantAd) {
                            pendingCpmReport = buildShowAdReport(fireResult[currentPosition.get()]);
                            showAd(fireResult[currentPosition.get()].getNetwork());
                        } else {
                            if (listener != null)
                                listener.onAdReady(fireResult[currentPosition.get()].getNetwork());
                        }
                        return;
                    }
                }

            }
        }).doOnComplete(new Action() {
            @Override
            public void run() throws Exception {
                synchronized (Waterfall.this) {
                    // the load goes on with the next group: it is still loading and reports when it ends
                    if (groupIterator.hasNext() && (currentPosition.get() >= waterfallSize || fireResult[currentPosition.get()] == null || !fireResult[currentPosition.get()].isFill())) {
                        loadNextGroup(groupIterator, fireResult, currentPosition, waterfallSize, instantAd, extras);
                        return;
                    }
                    // This is reached when no group is left or when the current position holds a
                    // fill.
                    loading = false;
                    autoShow = false;
                    // With the iterator exhausted, calling loadNextGroup is what reports no fill.
                    // Example: group weight 0 holds orders 0 and 2, group weight 5 holds order 1,
                    // and none fill; the cursor stops at 1 after group 0, goes to 3 after group 5,
                    // and this branch then fires onNoFill.
                    if (waterfallSize < 1 || currentPosition.get() >= waterfallSize || fireResult[currentPosition.get()] == null || !fireResult[currentPosition.get()].isFill()) {
                        loadNextGroup(groupIterator, fireResult, currentPosition, waterfallSize, instantAd, extras);
                    }
                    // The queued reload starts only after loading is cleared; the call re-enters
                    // this instance's monitor, which is allowed because the lock is reentrant, and
                    // the instant flag has already been passed by value.
                    if (reloadPending) {
                        reloadPending = false;
                        load(pendingReloadInstant, extras);
                        pendingReloadInstant = false;
                    }
                    reportFill(fireResult);
                }
            }
        }).subscribe();
    }

    /**
     * TreeMap keys sort ascending, so iteration starts with the lowest weight; within a group the
     * networks keep their sorted order.
     */
    private synchronized Map<Integer, List<BaseNetwork>> groupByPriority() {
        Map<Integer, List<BaseNetwork>> result = new TreeMap<>();
        for (BaseNetwork network : this) {
            if (result.get(network.getWeight()) == null) {
                result.put(network.getWeight(), new ArrayList<BaseNetwork>());
            }
            result.get(network.getWeight()).add(network);
        }
        return result;
    }

    /**
     * flatMap subscribes to every loadAd on computation threads, so results arrive in completion
     * order, not list order. A timeout or error becomes a no-fill result for that network, and the
     * map step passes each result through unchanged.
     */
    public Observable<AdResult> requestAds(final List<BaseNetwork> ads, final Bundle extras) {

        return Observable.range(0, ads.size()).flatMap(new Function<Integer, Observable<AdResult>>() {
            @Override
            public Observable<AdResult> apply(@NonNull final Integer index) throws Exception {

                return ads.get(index)
                        .loadAd(extras)
                        .timeout(timeoutSeconds, TimeUnit.SECONDS)
                        .onErrorReturnItem(new AdResult(ads.get(index), false))
                        .subscribeOn(Schedulers.computation())
                        .map(new Function<AdResult, AdResult>() {
                            @Override
                            public AdResult apply(@NonNull AdResult adResult) throws Exception {
                                return adResult;
                            }
                        });
            }
        });

    }


    /**
     * While a load runs, a new call only records a pending reload, and the latest call's instant
     * flag wins. When prioritized, loading goes by groups; otherwise every network is requested at
     * once below.
     */
    public synchronized void load(final boolean instantAd, final Bundle extras) {
        if (loading) {
            reloadPending = true;
            pendingReloadInstant = instantAd;
            return;
        }
        loading = true;
        Timber.tag(logTag).i("Load request", new Object[0]);

        if (prioritized){
            loadByGroups(instantAd, extras);
            return;
        }

        // The array and size are fixed when the load starts, and each slot is indexed by network
        // order.
        final AdResult[] fireResult = new AdResult[size()];
        final AtomicInteger currentPosition = new AtomicInteger();
        final int waterfallSize = size();

        Observable.range(0, size()).flatMap(new Function<Integer, Observable<AdResult>>() {
            @Override
            public Observable<AdResult> apply(@NonNull final Integer index) throws Exception {

                return get(index)
                        .loadAd(extras)
                        .timeout(timeoutSeconds, TimeUnit.SECONDS)
                        .onErrorReturnItem(new AdResult(get(index), false))
                        .subscribeOn(Schedulers.computation())
                        .map(new Function<AdResult, AdResult>() {
                            @Override
                            public AdResult apply(@NonNull AdResult adResult) throws Exception {
                                return adResult;
                            }
                        });
            }
        }).doOnNext(new Consumer<AdResult>() {
            @Override
            public void accept(@NonNull AdResult adResult) throws Exception {

                int order = adResult.getNetwork().getOrder();
                if (order < 0 || order > waterfallSize){
                    return;
                }
                fireResult[order] = adResult;
                Timber.tag(logTag).i(fireResult[order].getNetwork().getTag() + " " + fireResult[order].isFill(), new Object[0]);
                // The same cursor logic as in loadNextGroup runs here across the whole list in one
                // pass.
                if (order == currentPosition.get()) {
                    if (adResult.isFill()) {
                        Timber.tag(logTag).i("OnAdReady " + fireResult[currentPosition.get()].getNetwork().getTag(), new Object[0]);
                        // direct fill
                        if (autoShow || instantAd) {
                            pendingCpmReport = buildShowAdReport(fireResult[currentPosition.get()]);
                            showAd(fireResult[currentPosition.get()].getNetwork());
                        } else {
                            if (listener != null)
                                listener.onAdReady(fireResult[currentPosition.get()].getNetwork());
                        }
                        return;
                    }
                    currentPosition.incrementAndGet();
                    while (currentPosition.get() < waterfallSize && fireResult[currentPosition.get()] != null) {
                        if (!fireResult[currentPosition.get()].isFill()){
                            currentPosition.incrementAndGet();
                            continue;
                        }
                        Timber.tag(logTag).i("OnAdReady(Chain) " + fireResult[currentPosition.get()].getNetwork().getTag(), new Object[0]);
                        if (autoShow || instantAd) {
                            pendingCpmReport = buildShowAdReport(fireResult[currentPosition.get()]);
                            showAd(fireResult[currentPosition.get()].getNetwork());
                        } else {
                            if (listener != null)
                                listener.onAdReady(fireResult[currentPosition.get()].getNetwork());
                        }
                        return;
                    }
                }
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                Timber.tag(logTag).e(throwable.getMessage(), new Object[0]);
            }
        }).doOnComplete(new Action() {
            @Override
            public void run() throws Exception {
                synchronized (Waterfall.this) {

                    loading = false;
                    autoShow = false;
                    // No fill is reported for an empty list, a cursor past the end, or a current
                    // slot without a fill.
                    if (waterfallSize < 1 || currentPosition.get() >= waterfallSize || fireResult[currentPosition.get()] == null || !fireResult[currentPosition.get()].isFill()) {
                        Timber.tag(logTag).i("No fill for you ;)", new Object[0]);
                        if (listener != null)
                            listener.onNoFill();
                    }
                    if (reloadPending) {
                        reloadPending = false;
                        load(pendingReloadInstant, extras);
                        pendingReloadInstant = false;
                    }

                    // The fill report goes out after every completed load, whether or not an ad
                    // filled.
                    reportFill(fireResult);
                }
            }
        }).subscribe();
    }

    /**
     * Builds a fillReport with one entry per network that answered, skipping null slots. On a
     * computation thread it opens the socket, sends the JSON once on open and closes with the
     * normal closure code 1000. Errors while building or connecting are swallowed, and the emitter
     * still completes.
     */
    private void reportFill(final AdResult[] results) {
        Timber.tag(logTag).i("Report", new Object[0]);

        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                final JSONObject object = new JSONObject();
                try {
                    object.put("type", "fillReport");
                    object.put("sdkVersion", 7);
                    JSONArray fillReport = new JSONArray();

                    for (AdResult networkResult : results){
                        if (networkResult == null)
                            continue;
                        JSONObject result = new JSONObject();
                        result.put("type", networkResult.getNetwork().getTag());
                        result.put("position", networkResult.getNetwork().getOrder());
                        result.put("fill", networkResult.isFill());
                        result.put("tag", networkResult.getNetwork().getAdUnit());
                        // The extra field is added only when the network supplies JSON.
                        if (networkResult.getNetwork().toJson() != null)
                            result.put("extra", networkResult.getNetwork().toJson());
                        fillReport.put(result);
                    }

                    object.put("items", fillReport);
                    Timber.tag(logTag).i(object.toString(), new Object[0]);

                    client.connect(new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            super.onOpen(webSocket, response);
                            try {
                                webSocket.send(object.toString());
                            } catch (Exception e) {
                            }
                            webSocket.close(1000, null);
                        }

                        @Override
                        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                            super.onFailure(webSocket, t, response);
                            webSocket.close(1000, null);
                        }
                    });

                } catch (Exception e) {

                }
                emitter.onNext(true);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.computation()).subscribe();
    }

    /**
     * Describes a show event: package, token, waterfall id, network tag and its order as
     * waterfallPositionKey. If a put fails, the error is logged and the partly filled object is
     * returned.
     */
    private JSONObject buildShowAdReport(final AdResult o) {

        final JSONObject object = new JSONObject();
        try {
            object.put("type", "showAd");
            object.put("sdkVersion", 7);
            object.put("package", packageName);
            object.put("apiToken", apiToken);
            object.put("waterfallId", waterfallId);
            object.put("network", o.getNetwork().getTag());
            object.put("waterfallPositionKey", o.getNetwork().getOrder());
            if (o.getNetwork().toJson() != null)
                object.put("extra", o.getNetwork().toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Does nothing when no report is pending. After sending, or on socket failure, it clears the
     * pending report, so one built report is sent at most once.
     */
    private void sendCpmReport() {
        if (pendingCpmReport == null) {
            return;
        }
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    Timber.tag(logTag).i("TrueCpm report", new Object[0]);
                    client.connect(new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            super.onOpen(webSocket, response);
                            try {
                                webSocket.send(pendingCpmReport.toString());
                                Timber.tag(logTag).i(pendingCpmReport.toString(), new Object[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Clearing after the send stops a later successful show from sending
                            // this report again.
                            pendingCpmReport = null;
                            webSocket.close(1000, null);
                        }

                        @Override
                        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                            super.onFailure(webSocket, t, response);
                            pendingCpmReport = null;
                            webSocket.close(1000, null);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                emitter.onNext(true);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.computation()).subscribe();
    }

    public boolean isLoading() {
        return loading;
    }

    public void setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
    }

    /**
     * set time to live
     *
     * @param ttl ttl
     */
    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    /**
     * show is posted to the main looper because load results arrive on computation threads. If
     * show throws, the code looks through later orders for the first ready network and shows it in
     * a new post; a replacement report is built only while one is still pending.
     */
    public void showAd(@android.support.annotation.NonNull final BaseNetwork o) {
        if (o == null){
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    o.show();
                    sendCpmReport();
                }catch (Exception e){
                    final int size = size();
                    // This relies on order equalling list index. For example, if the network at
                    // order 1 throws in a list of 4, it checks indices 2 and 3.
                    for (int i=o.getOrder()+1;i<size;i++){
                        if (get(i).isReady()){
                            if (pendingCpmReport != null)
                                pendingCpmReport = buildShowAdReport(new AdResult(get(i), true));
                            showAd(get(i));
                            return;
                        }
                    }
                }
            }
        });

    }

    public long getTtl() {
        return ttl;
    }
}
