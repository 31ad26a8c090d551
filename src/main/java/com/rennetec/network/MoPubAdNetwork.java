/*
 * Keeps two SDK interstitials, one for each orientation ad unit in the config, and loads the one
 * matching the activity's current orientation. The ad objects are created in a task that the
 * constructor posts to the main looper, and loadAd subscribes on the main thread. A single shared
 * listener is re-pointed at each new subscription's emitter, so only the latest subscriber
 * receives load results. currentAd records which interstitial was loaded, so that isReady and show
 * act on it.
 */
package com.rennetec.network;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;

import timber.log.Timber;

/**
 * MoPub Ad Network integration class
 */

public class MoPubAdNetwork extends AdNetwork<MoPubInterstitial> {

    private MoPubAdListener adListener;
    private MoPubInterstitial currentAd;
    private Activity activity;

    public MoPubAdNetwork(final Activity activity, final JsonObject jsonObject) {
        super();
        this.activity = activity;
        this.adListener = new MoPubAdListener();
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread, so primaryAd and secondaryAd stay null until this
                // task has executed.
                primaryAd = new MoPubInterstitial(activity, jsonObject.get("portraitAdUnitId").getAsString());
                secondaryAd = new MoPubInterstitial(activity, jsonObject.get("landscapeAdUnitId").getAsString());
            }
        });
    }

    @Override
    public Observable<AdResult> loadAd(final Bundle bundle) {
        return Observable.create(new ObservableOnSubscribe<AdResult>() {
            @Override
            public void subscribe(@NonNull final ObservableEmitter<AdResult> e) throws Exception {
                if (isReady()) {

                    notifyResult(e, true);

                } else {

                    // Set before loading; notifyResult resets it when the load result is emitted.
                    setReported(true);

                    // Must happen before load starts, so that the SDK callback emits to this
                    // subscriber and not to an earlier one.
                    adListener.setEmitter(e);

                    // Portrait picks the portrait unit; any other orientation, such as landscape
                    // or undefined, picks the landscape unit.
                    currentAd = ((activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? primaryAd : secondaryAd);

                    currentAd.setInterstitialAdListener(adListener);


                    try {
                        currentAd.load();
                    } catch (Exception ex) {
                        Timber.e(ex.getMessage());
                        notifyResult(e, false);
                    }

                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public boolean isReady() {
        // Only the ad chosen by the last load counts; before any load, currentAd is null and this
        // returns false.
        return (currentAd == null) ? false : currentAd.isReady();
    }

    @Override
    public void show() {
        if (currentAd != null && isReady()) {
            currentAd.show();
        }
    }


    private class MoPubAdListener implements MoPubInterstitial.InterstitialAdListener {
        private ObservableEmitter<AdResult> emitter;

        public void setEmitter(ObservableEmitter<AdResult> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            notifyResult(emitter, true);
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            // Every failure code maps to an unfilled result.
            notifyResult(emitter, false);
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            if (getEventListener() != null)
                getEventListener().onAdDisplayed(MoPubAdNetwork.this);
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            if (getEventListener() != null)
                getEventListener().onAdClicked(MoPubAdNetwork.this);
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            if (getEventListener() != null)
                getEventListener().onAdClosed(MoPubAdNetwork.this);
        }
    }
}
