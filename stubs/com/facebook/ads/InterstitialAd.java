// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt): a load fills unless the placement id contains "nofill".
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    private String placementId;
    private InterstitialAdListener listener;
    private boolean loaded = false;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loaded = !placementId.contains("nofill");
        if (loaded) {
            listener.onAdLoaded(this);
        } else {
            listener.onError(this, AdError.NO_FILL);
        }
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        listener.onInterstitialDisplayed(this);
        listener.onInterstitialDismissed(this);
    }
}
