// Stand-in for the MoPub SDK (an ad service, not rebuilt): a load fills unless the ad unit id contains "nofill".
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {

    public interface InterstitialAdListener {

        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready = false;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        ready = !adUnitId.contains("nofill");
        if (ready) {
            listener.onInterstitialLoaded(this);
        } else {
            listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Calls shown and then dismissed at once, with no ad on screen; the real MoPub SDK calls
     * onInterstitialDismissed only after the user closes the ad.
     */
    public void show() {
        listener.onInterstitialShown(this);
        listener.onInterstitialDismissed(this);
    }
}
