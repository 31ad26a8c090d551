/*
 * Wraps the Facebook Audience Network interstitial as a BaseNetwork. loadAd reports an
 * already-loaded ad at once; otherwise it attaches a FacebookAdListener tied to that
 * subscription's emitter and starts the SDK load on the main thread. The listener then ends the
 * Observable on success or error. It also forwards display, dismiss and click events to the
 * AdCallback when one is set.
 */
package com.rennetec.network;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;

import timber.log.Timber;

public class FacebookNetwork extends BaseNetwork<InterstitialAd> {

    private boolean awaitingLoad = false;

    public FacebookNetwork(Activity activity, JsonObject config) {
        super();
        // The config must contain a placementId string. The interstitial is created once here and
        // reused for every load.
        ad = new InterstitialAd(activity, config.get("placementId").getAsString());
    }

    @Override
    public Observable<AdResult> loadAd(Bundle extras) {
        return Observable.create(new ObservableOnSubscribe<AdResult>() {
            @Override
            public void subscribe(@NonNull final ObservableEmitter<AdResult> emitter) throws Exception {
                if (isReady()) {
                    emitResult(emitter, true);
                } else {
                    awaitingLoad = true;
                    // The listener is replaced on each subscription, so SDK events from this point
                    // on reach only the newest emitter.
                    ad.setAdListener(new FacebookAdListener(emitter));
                    // Posting to the main looper makes ad.loadAd run on the main thread, whatever
                    // thread subscribe runs on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ad.loadAd();
                            } catch (Exception ex) {
                                Timber.e(ex.getMessage());
                                // A synchronous failure from loadAd still finishes the Observable,
                                // with a not-loaded result.
                                emitResult(emitter, false);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void show() {
        if (isReady()) {
            ad.show();
        }
    }

    @Override
    public boolean isReady() {
        // Readiness is the SDK's own loaded flag, guarded so that it is false when there is no ad.
        return ad == null ? false : ad.isAdLoaded();
    }

    class FacebookAdListener implements InterstitialAdListener {

        private ObservableEmitter<AdResult> emitter;

        public FacebookAdListener(ObservableEmitter<AdResult> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            if (getListener() != null) {
                getListener().onAdDisplayed(FacebookNetwork.this);
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            if (getListener() != null) {
                getListener().onAdClosed(FacebookNetwork.this);
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            awaitingLoad = false;
            emitResult(emitter, false);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            awaitingLoad = false;
            emitResult(emitter, true);
        }

        @Override
        public void onAdClicked(Ad ad) {
            if (getListener() != null) {
                getListener().onAdClicked(FacebookNetwork.this);
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    }
}
