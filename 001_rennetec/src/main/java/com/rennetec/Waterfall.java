package com.rennetec;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.rennetec.network.AdNetwork;
import com.rennetec.network.AdResult;
import com.rennetec.network.AmazonAdNetwork;
import com.rennetec.network.AppLovinAdNetwork;
import com.rennetec.network.ChartboostAdNetwork;
import com.rennetec.network.FacebookAdNetwork;
import com.rennetec.network.FlurryAdNetwork;
import com.rennetec.network.InMobiAdNetwork;
import com.rennetec.network.IronSourceAdNetwork;
import com.rennetec.network.MoPubAdNetwork;
import com.rennetec.network.StartAppAdNetwork;
import com.rennetec.network.UnityAdsNetwork;
import com.rennetec.network.doubleduck.DfpAdNetwork;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

class Waterfall extends ArrayList<AdNetwork> {

    private static String TAG = Waterfall.class.getSimpleName();

    private AdEventCallback listener;
    private RtbTransport connector;
    private String waterfallId;
    private long ttl;
    private boolean loading = false;
    private boolean reloadPending = false;
    private boolean pendingNotify = false;
    private boolean alwaysDeliver = false;
    private boolean testMode = false;
    private int timeoutSeconds = 10;


    public Waterfall(RtbTransport connector, String waterfallId, long ttl) {
        this.connector = connector;
        this.waterfallId = waterfallId;
        this.ttl = ttl;

    }

    public Waterfall(RtbTransport connector, boolean testMode) {
        this.connector = connector;
        this.testMode = testMode;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setListener(AdEventCallback listener) {
        this.listener = listener;
    }

    public synchronized void load(final boolean notify, final Bundle bundle) {

        if (!loading) {
            loading = true;
            Timber.tag(TAG).i("Load request");

            final int size = size();
            final AtomicInteger index = new AtomicInteger();
            final AdResult[] results = new AdResult[size];
            Observable.range(0, size).
                    flatMap(new Function<Integer, Observable<AdResult>>() {
                        @Override
                        public Observable<AdResult> apply(@NonNull Integer integer) throws Exception {
                            return get(integer)
                                    .loadAd(bundle)
                                    .timeout(timeoutSeconds, TimeUnit.SECONDS)
                                    .onErrorReturnItem(new AdResult(get(integer), false))
                                    .subscribeOn(Schedulers.computation())
                                    .map(new Function<AdResult, AdResult>() {
                                        @Override
                                        public AdResult apply(@NonNull AdResult ar) throws Exception {
                                            return ar;
                                        }
                                    });
                        }
                    }).
                    doOnNext(new Consumer<AdResult>() {
                        @Override
                        public void accept(@NonNull AdResult adResult) throws Exception {
                            int resultNetworkIndex = adResult.getNetwork().getPosition();

                            if (resultNetworkIndex < 0 || resultNetworkIndex > size) {
                                return;
                            }

                            //Save the result for report use
                            results[resultNetworkIndex] = adResult;

                            Timber.tag(TAG).i(results[resultNetworkIndex].getNetwork().getType() + " " + results[resultNetworkIndex].isFilled());

                            if (resultNetworkIndex == index.get()) {
                                if (!adResult.isFilled()) {
                                    //If received request for next fill, have we received next fill ready before?
                                    //If yes, we can deliver it, else wait for the specified index
                                    while (true) {
                                        if (index.incrementAndGet() >= size || results[index.get()] == null) {
                                            break;
                                        } else if (results[index.get()].isFilled()) {

                                            Timber.tag(TAG).i("OnAdReady(Chain) " + results[index.get()].getNetwork().getType());
                                            if (alwaysDeliver || notify) {

                                                showAd(results[index.get()].getNetwork());

                                            } else if (listener != null) {
                                                listener.onLoaded(results[index.get()].getNetwork());
                                            }
                                            break;
                                        }
                                    }
                                } else {

                                    //We got a fill, deliver it
                                    Timber.tag(TAG).i("OnAdReady " + results[index.get()].getNetwork().getType());
                                    if (alwaysDeliver || notify) {

                                        showAd(results[index.get()].getNetwork());

                                    } else if (listener != null) {
                                        listener.onLoaded(results[index.get()].getNetwork());
                                    }
                                }
                            }

                        }
                    }).
                    doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            Timber.tag(TAG).e(throwable.getMessage());
                        }
                    }).
                    doOnComplete(new Action() {
                        @Override
                        public void run() throws Exception {
                            loading = false;
                            alwaysDeliver = false;
                            if (size < 1 || index.get() >= size || results[index.get()] == null || !results[index.get()].isFilled()) {
                                Timber.tag(TAG).i("No fill for you ;)");
                                if (listener != null)
                                    listener.onFailed();
                            }
                            if (reloadPending) {
                                reloadPending = false;
                                load(pendingNotify, bundle);
                                pendingNotify = false;
                            }
                            reportFills(results);
                        }
                    })
                    .subscribe();
        } else {
            reloadPending = true;
            pendingNotify = notify;
        }
    }

    private void reportFills(final AdResult[] results) {
        Timber.tag(TAG).i("Report");
        io.reactivex.Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(@NonNull ObservableEmitter<Boolean> e) throws Exception {
                        final JSONObject object = new JSONObject();
                        try {
                            object.put("type", "fillReport");
                            object.put("sdkVersion", 3);
                            JSONArray items = new JSONArray();
                            for (AdResult result : results) {
                                JSONObject item = new JSONObject();
                                item.put("type", result.getNetwork().getType());
                                item.put("position", result.getNetwork().getPosition());
                                item.put("fill", result.isFilled());
                                item.put("tag", result.getNetwork().getTag());
                                items.put(item);
                            }
                            object.put("items", items);
                            connector.openSocket(new WebSocketListener() {
                                @Override
                                public void onOpen(WebSocket webSocket, Response response) {
                                    super.onOpen(webSocket, response);
                                    try {
                                        webSocket.send(object.toString());
                                    } catch (Exception s) {
                                    }
                                    webSocket.close(1000, null);
                                }

                                @Override
                                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                                    super.onFailure(webSocket, t, response);
                                    webSocket.close(1000, null);
                                }
                            });
                        } catch (Exception s) {
                        }
                        e.onNext(true);
                        e.onComplete();
                    }
                }).
                subscribeOn(Schedulers.computation()).
                subscribe();
    }

    public boolean isLoading() {
        return loading;
    }

    public void setAlwaysDeliver(boolean alwaysDeliver) {
        this.alwaysDeliver = alwaysDeliver;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public void showAd(final @android.support.annotation.NonNull AdNetwork network) {
        final AdNetwork temporalNetwork = network;
        if (temporalNetwork == null) {
            return;
        }
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                try {
                    temporalNetwork.show();
                } catch (Exception e) {
                    // Fall back to the next ready network after the failing one
                    int networkCount = size();
                    for (int c = temporalNetwork.getPosition() + 1; c < networkCount; c++) {
                        if (get(c).isReady()) {
                            showAd(get(c));
                            break;
                        }
                    }
                }
            }
        });
    }

    public long getTtl() {
        return ttl;
    }

    static class WaterfallDeserializer implements JsonDeserializer<Waterfall> {

        private RtbTransport connector;
        private Activity activity;
        private String apiKey;
        private String adSpace;
        private AdEventCallback listener;

        public WaterfallDeserializer(Activity activity, RtbTransport connector, String apiKey, String adSpace, AdEventCallback listener) {
            this.activity = activity;
            this.connector = connector;
            this.apiKey = apiKey;
            this.adSpace = adSpace;
            this.listener = listener;
        }

        public Waterfall parseWaterfall(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Timber.tag(WaterfallDeserializer.class.getSimpleName()).i("Response: " + json.toString());
            JsonObject w = json.getAsJsonObject().get("waterfall").getAsJsonObject();
            Waterfall waterfall = new Waterfall(connector, w.get("waterfallId").getAsString(), w.get("ttl").getAsLong());

            waterfall.setListener(listener);
            if (w.get("status").getAsString().equals("success")) {
                JsonArray items = w.get("items").getAsJsonArray();
                Timber.tag(WaterfallDeserializer.class.getSimpleName()).i(w.toString());

                int itemsCount = items.size();
                int offset = 0;
                for (int c = 0; c < itemsCount; c++) {


                    try {
                        JsonObject item = items.get(c).getAsJsonObject();

                        AdNetwork network = null;
                        switch (item.get("type").getAsString()) {
                            case "facebook":
                                network = new FacebookAdNetwork(activity, item);
                                break;
                            case "mopub":
                                network = new MoPubAdNetwork(activity, item);
                                break;
                            case "chartboost":
                                network = new ChartboostAdNetwork(activity, item);
                                break;
                            case "inmobi":
                                network = new InMobiAdNetwork(activity, item);
                                break;
                            case "ironsource":
                                network = new IronSourceAdNetwork(activity, item);
                                break;
                            case "flurry":
                                network = new FlurryAdNetwork(activity, item);
                                break;
                            case "amazonads":
                                network = new AmazonAdNetwork(activity, item);
                                break;
                            case "applovin":
                                network = new AppLovinAdNetwork(activity);
                                break;
                            case "startapp":
                                network = new StartAppAdNetwork(activity, item);
                                break;
                            case "unityads":
                                network = new UnityAdsNetwork(activity, item);
                                break;
                            case "dfp":
                                network = new DfpAdNetwork(activity, connector, item, apiKey, adSpace);
                                break;
                        }

                        if (network != null) {
                            network.setEventListener(listener);
                            network.setPosition(item.get("position").getAsInt() - offset);
                            network.setType(item.get("type").getAsString());
                            waterfall.add(network);
                        } else
                            offset++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        offset++;
                    }
                }

                Collections.sort(waterfall, new Comparator<AdNetwork>() {
                    @Override
                    public int compare(AdNetwork o1, AdNetwork o2) {
                        return o1.getPosition().compareTo(o2.getPosition());
                    }
                });


                // Renumber positions so they are contiguous from zero
                int count = waterfall.size();
                for (int c = 0; c < count; c++) {
                    try {
                        if (waterfall.get(c).getPosition() != c) {
                            waterfall.get(c).setPosition(c);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return waterfall;
        }

        @Override
        public Waterfall deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parseWaterfall(json, typeOfT, context);
        }
    }
}
