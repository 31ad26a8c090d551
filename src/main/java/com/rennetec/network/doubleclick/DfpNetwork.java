/*
 * Loads Google DFP interstitials whose ad unit id is the configured publisherId followed by a tag
 * chosen for each load. loadAd checks readiness on the main thread, then on a computation thread
 * either reports the loaded ad or calls fetchTagAndLoad. That method gets the tag from a local
 * DfpTagSession or from a bid WebSocket, builds the request and starts the load on the main
 * thread. DfpAdListener ends the caller's Observable with the outcome and tells the tag session,
 * if there is one, whether the tag loaded. The ad, the selected tag and the tag session are shared
 * fields overwritten by each load.
 */
package com.rennetec.network.doubleclick;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.rennetec.BidSocket;
import com.rennetec.network.AdResult;
import com.rennetec.network.BaseNetwork;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

import timber.log.Timber;

public class DfpNetwork extends BaseNetwork<PublisherInterstitialAd> {

    private Activity activity;
    private DfpConfig config;
    private String clientId;
    private String packageName;
    private String selectedTag;
    private BidSocket bidSocket;

    /**
     * Created lazily on the first local fetch and kept for later loads, so its state carries
     * across them.
     */
    private DfpTagSession tagSession;

    /**
     * The clientId argument is sent as the socket message's clientId. config.clientId is a
     * separate value, used as the socket adunit and as the client-id targeting value.
     */
    public DfpNetwork(Activity activity, BidSocket bidSocket, JsonObject config, String clientId, String packageName) {
        Timber.tag("dfpNetwork").i(config.toString());
        this.activity = activity;
        // Gson maps the JSON keys onto DfpConfig fields by name.
        this.config = new Gson().fromJson(config, DfpConfig.class);
        this.clientId = clientId;
        this.packageName = packageName;
        this.bidSocket = bidSocket;
        Timber.tag("dfpNetwork").i(this.config.toString());
    }

    @Override
    public Observable<AdResult> loadAd(final Bundle extras) {
        return Observable.create(new ObservableOnSubscribe<AdResult>() {
            @Override
            public void subscribe(@NonNull final ObservableEmitter<AdResult> emitter) throws Exception {
                // The loaded state is read on the main thread, the result is emitted to the outer emitter
                Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                        emitter.onNext(isReady());
                        emitter.onComplete();
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(@NonNull final Boolean loaded) throws Exception {
                        // This step runs on a computation thread, so tag fetching and request
                        // building happen off the main thread.
                        Observable.create(new ObservableOnSubscribe<AdResult>() {
                            @Override
                            public void subscribe(@NonNull ObservableEmitter<AdResult> innerEmitter) throws Exception {
                                // An already-loaded ad is reported without fetching a new tag or
                                // replacing ad.
                                if (loaded) {
                                    emitResult(emitter, true);
                                } else {
                                    fetchTagAndLoad(emitter, extras);
                                }
                            }
                        }).subscribeOn(Schedulers.computation()).subscribe();
                    }
                })
                .subscribe();
            }
        });
    }

    /**
     * Changes the tag source used by the next fetchTagAndLoad; an existing tag session is kept.
     */
    public void setLocalBid(boolean localBid) {
        config.localBid = localBid;
    }

    @Override
    public boolean isReady() {
        // ad stays null until the first tag is fetched, so this is false before any load.
        return ad == null ? false : ad.isLoaded();
    }

    @Override
    public void show() {
        if (ad != null && isReady()) {
            ad.show();
        }
    }

    /**
     * An error from either tag source is replaced by the fallback tag: fallbackTag, or "2" when it
     * is empty. This way the loading step still runs.
     */
    private void fetchTagAndLoad(final ObservableEmitter<AdResult> emitter, final Bundle extras) throws Exception {
        (config.localBid ? this.fetchTagLocally() : this.fetchTagFromSocket())
                .onErrorReturnItem(TextUtils.isEmpty(config.fallbackTag) ? "2" : config.fallbackTag)
                .doOnNext(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull final String tag) throws Exception {
                        try {
                            // selectedTag and the ad unit record the tag for the DfpAdListener
                            // logs and for toJson.
                            selectedTag = tag;
                            setAdUnit(selectedTag);
                            // Every request carries the COPPA child-directed flag and
                            // config.clientId as the client-id custom targeting value.
                            final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder()
                                    .tagForChildDirectedTreatment(config.coppaEnabled)
                                    .addCustomTargeting("client-id", config.clientId);

                            if (extras != null) {
                                try {
                                    // An optional Location is read under the "location" key. A
                                    // wrong type or a read failure is printed, and the request
                                    // goes out without a location.
                                    Location location = extras.getParcelable("location");
                                    if (location != null) {
                                        builder.setLocation(location);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // A new interstitial is built for each fetched tag, replacing the
                            // previous ad. For example, publisherId "abc/" and tag "5" give the
                            // unit id "abc/5".
                            ad = new PublisherInterstitialAd(activity);
                            ad.setAdUnitId(config.publisherId + tag);
                            ad.setAdListener(new DfpAdListener(emitter));
                            // The posted Runnable loads this captured instance, so a later load
                            // that reassigns ad before the Runnable runs cannot redirect it.
                            final PublisherInterstitialAd requestedAd = ad;

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    requestedAd.loadAd(builder.build());
                                }
                            });
                        } catch (Exception ex) {
                            // Any failure while building the request ends the caller's Observable
                            // as not loaded.
                            ex.printStackTrace();
                            emitResult(emitter, false);
                        }
                    }
                })
                .subscribe();
    }

    private Observable<String> fetchTagLocally() {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                // The session gets the fallback tag resolved the same way as elsewhere:
                // fallbackTag, or "2" when it is empty.
                if (tagSession == null) {
                    tagSession = new DfpTagSession(
                            config,
                            TextUtils.isEmpty(config.fallbackTag) ? "2" : config.fallbackTag
                    );
                }
                // An exception from nextTag reaches onErrorReturnItem in fetchTagAndLoad and
                // becomes the fallback tag.
                emitter.onNext(tagSession.nextTag());
                emitter.onComplete();
            }
        });
    }

    private Observable<String> fetchTagFromSocket() throws Exception {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull final ObservableEmitter<String> emitter) throws Exception {
                // Each fetch opens one connection and sends a tag request when it opens. The first
                // reply, a parse error or a failure each close the socket with the normal-closure
                // code 1000 and emit a tag.
                bidSocket.connect(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        super.onOpen(webSocket, response);
                        try {
                            JSONObject message = new JSONObject();
                            message.put("type", "tag");
                            message.put("clientId", clientId);
                            message.put("adunit", config.clientId);
                            message.put("sdkVersion", 7);
                            webSocket.send(message.toString());
                        } catch (Exception ex) {
                            // If the request message cannot be built, the socket is closed and the
                            // fallback tag is used without waiting for a reply.
                            webSocket.close(1000, null);
                            emitter.onNext(TextUtils.isEmpty(config.fallbackTag) ? "2" : config.fallbackTag);
                            emitter.onComplete();
                        }
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        super.onMessage(webSocket, text);
                        // The socket is closed on the first message and the emitter completes
                        // after it, so only that reply supplies the tag.
                        webSocket.close(1000, null);
                        try {
                            JSONObject data = new JSONObject(text);
                            // A reply without a tag field yields the fallback tag. For example,
                            // {"tag":"7"} yields "7".
                            emitter.onNext(data.optString("tag", TextUtils.isEmpty(config.fallbackTag) ? "2" : config.fallbackTag));
                            emitter.onComplete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            emitter.onNext(TextUtils.isEmpty(config.fallbackTag) ? "2" : config.fallbackTag);
                            emitter.onComplete();
                        }
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        super.onFailure(webSocket, t, response);
                        try {
                            t.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        webSocket.close(1000, null);
                        emitter.onNext(TextUtils.isEmpty(config.fallbackTag) ? "2" : config.fallbackTag);
                        emitter.onComplete();
                    }
                });
            }
        });
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("clientId", config.clientId);
            json.put("adunit", getAdUnit());
            json.put("isLocalBid", config.localBid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Bound to the emitter of the load that created it, so each load's outcome ends only that
     * load's Observable.
     */
    private class DfpAdListener extends AdListener {

        private ObservableEmitter<AdResult> emitter;

        public DfpAdListener(ObservableEmitter<AdResult> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Timber.tag("dfpNetwork").i(
                "DFP onAdLoaded publisherId: %s, clientId: %s, adUnit: %s",
                config.publisherId, config.clientId, selectedTag
            );
            // tagSession exists only after a local fetch. Once it exists, it is told the outcome
            // of each load.
            if (tagSession != null) {
                tagSession.onTagLoaded();
            }
            emitResult(emitter, true);
        }

        @Override
        public void onAdFailedToLoad(int code) {
            super.onAdFailedToLoad(code);
            Timber.tag("dfpNetwork").i(
                "DFP onAdFailed publisherId: %s, clientId: %s, adUnit: %s",
                config.publisherId, config.clientId, selectedTag
            );
            // The failure is reported to the session before the not-loaded result is emitted.
            if (tagSession != null) {
                tagSession.onTagFailed();
            }
            emitResult(emitter, false);
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            // Open, click and close events go to the AdCallback only when one is set.
            if (getListener() != null) {
                getListener().onAdDisplayed(DfpNetwork.this);
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (getListener() != null) {
                getListener().onAdClicked(DfpNetwork.this);
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            if (getListener() != null) {
                getListener().onAdClosed(DfpNetwork.this);
            }
        }
    }
}
