/*
 * Wraps one SDK interstitial created from the config's placementId. On each subscription, loadAd
 * emits filled at once if an ad is already loaded. Otherwise it installs a fresh listener bound to
 * that subscription's emitter and starts loading on the main thread, and the listener emits the
 * result when the SDK reports a load or an error. Display, click and dismiss callbacks go to the
 * event listener when one is set.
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

public class FacebookAdNetwork extends AdNetwork<InterstitialAd> {

    private boolean loading = false;

    public FacebookAdNetwork(Activity activity, JsonObject jsonObject) {
        super();
        // Throws if placementId is missing from the config, because get then returns null and
        // getAsString is called on it.
        this.primaryAd = new InterstitialAd(activity, jsonObject.get("placementId").getAsString());
    }

    @Override
    public Observable<AdResult> loadAd(final Bundle bundle) {
        return Observable.create(new ObservableOnSubscribe<AdResult>() {
            @Override
            public void subscribe(@NonNull final ObservableEmitter<AdResult> e) throws Exception {
                if (isReady()) {

                    notifyResult(e, true);

                } else {
                    loading = true;
                    // Replacing the listener binds later SDK callbacks to this subscriber's
                    // emitter only.
                    primaryAd.setAdListener(new FacebookAdListener(e));
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            // Loading is posted to the main looper, so subscribe returns before
                            // the SDK starts; if loadAd throws at once, the result is no fill.
                            try {
                                primaryAd.loadAd();
                            } catch (Exception ex) {
                                Timber.e(ex.getMessage());
                                notifyResult(e, false);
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
            primaryAd.show();
        }
    }

    @Override
    public boolean isReady() {
        // Readiness is the SDK's loaded state, and the null check covers the case where no ad
        // object exists.
        return (primaryAd == null) ? false : primaryAd.isAdLoaded();
    }


    class FacebookAdListener implements InterstitialAdListener {

        private ObservableEmitter<AdResult> emitter;

        public FacebookAdListener(ObservableEmitter<AdResult> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            if (getEventListener() != null)
                getEventListener().onAdDisplayed(FacebookAdNetwork.this);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            if (getEventListener() != null)
                getEventListener().onAdClosed(FacebookAdNetwork.this);
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            loading = false;
            // Any load error is reported as an unfilled result and completes the stream.
            notifyResult(emitter, false);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            loading = false;
            notifyResult(emitter, true);
        }

        @Override
        public void onAdClicked(Ad ad) {
            if (getEventListener() != null)
                getEventListener().onAdClicked(FacebookAdNetwork.this);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }

}
