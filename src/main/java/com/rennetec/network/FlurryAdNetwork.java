/*
 * Loads and shows an SDK interstitial for the config's adSpace, using apiKey to build the agent
 * and start its session. On each subscription, loadAd emits filled at once if an ad is ready.
 * Otherwise it marks the network reported and takes one of two paths. With no active session, it
 * builds the agent with a session listener that creates the ad and fetches it once the session
 * starts. With a session already active, it reuses or creates the ad and fetches directly. The
 * listener bound to that subscription's emitter emits the outcome on fetch or error, and it
 * forwards display, click and close events.
 */
package com.rennetec.network;

import android.app.Activity;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;

import timber.log.Timber;

/**
 * Flurry Ad Network integration class
 */

public class FlurryAdNetwork extends AdNetwork<FlurryAdInterstitial> {

    private Activity activity;
    private String apiKey;
    private String adSpace;

    public FlurryAdNetwork(Activity activity, JsonObject jsonObject) {
        super();
        this.activity = activity;
        // Both keys must be present in the config; if either is missing, get returns null and the
        // constructor throws.
        this.apiKey = jsonObject.get("apiKey").getAsString();
        this.adSpace = jsonObject.get("adSpace").getAsString();

    }

    @Override
    public Observable<AdResult> loadAd(final Bundle bundle) {
        return Observable.create(new ObservableOnSubscribe<AdResult>() {
            @Override
            public void subscribe(@NonNull final ObservableEmitter<AdResult> e) throws Exception {
                if (isReady()) {

                    notifyResult(e, true);

                } else {
                    // Set before fetching; notifyResult clears it again when a result is emitted.
                    setReported(true);
                    // Without an active session, the ad object is created only inside the session
                    // callback, so isReady stays false until then.
                    if (!FlurryAgent.isSessionActive()) {
                        new FlurryAgent
                                .Builder()
                                .withLogEnabled(false)
                                .withListener(new FlurryAgentListener() {
                                    @Override
                                    public void onSessionStarted() {

                                        FlurryAgent.onStartSession(activity, apiKey);
                                        // A new ad object is made on each session start, replacing
                                        // any earlier one.
                                        primaryAd = new FlurryAdInterstitial(activity, adSpace);
                                        primaryAd.setListener(new FlurryAdListener(e));
                                        try {
                                            primaryAd.fetchAd();
                                        } catch (Exception ex) {
                                            Timber.e(ex.getMessage());
                                            notifyResult(e, false);
                                        }

                                    }
                                })
                                .build(activity, apiKey);
                    } else {
                        // While a session is running, an existing ad object is reused and only its
                        // listener is swapped to this subscriber's emitter.
                        if (primaryAd == null)
                            primaryAd = new FlurryAdInterstitial(activity, adSpace);
                        try {
                            primaryAd.setListener(new FlurryAdListener(e));
                            primaryAd.fetchAd();
                        } catch (Exception ex) {
                            Timber.e(ex.getMessage());
                            notifyResult(e, false);
                        }

                    }


                }
            }
        });
    }

    @Override
    public boolean isReady() {
        // Returns false until an ad object exists, so a call made before any load always reports
        // not ready.
        return (primaryAd == null) ? false : primaryAd.isReady();
    }

    @Override
    public void show() {
        if (isReady()) {
            primaryAd.displayAd();
        }
    }


    private class FlurryAdListener implements FlurryAdInterstitialListener {

        private ObservableEmitter<AdResult> emitter;

        public FlurryAdListener(ObservableEmitter<AdResult> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
            // A successful fetch is the filled signal; rendering, app exit and video completion
            // are ignored.
            notifyResult(emitter, true);
        }

        @Override
        public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {
        }

        @Override
        public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {
            if (getEventListener() != null)
                getEventListener().onAdDisplayed(FlurryAdNetwork.this);
        }

        @Override
        public void onClose(FlurryAdInterstitial flurryAdInterstitial) {
            if (getEventListener() != null)
                getEventListener().onAdClosed(FlurryAdNetwork.this);

        }

        @Override
        public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {
        }

        @Override
        public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {
            if (getEventListener() != null)
                getEventListener().onAdClicked(FlurryAdNetwork.this);
        }

        @Override
        public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {
        }

        @Override
        public void onError(final FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int i) {
            // Every error type and code is reported as no fill.
            notifyResult(emitter, false);
        }
    }
}
