// Stand-in for the Google Mobile Ads (DFP) SDK (an ad service, not rebuilt): a load fills unless the ad unit id contains "nofill".
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public class PublisherInterstitialAd {

    private static final int ERROR_CODE_NO_FILL = 3;

    private String adUnitId;
    private AdListener listener;
    private boolean loaded = false;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        loaded = !adUnitId.contains("nofill");
        if (loaded) {
            listener.onAdLoaded();
        } else {
            listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        listener.onAdOpened();
        listener.onAdClosed();
    }
}
