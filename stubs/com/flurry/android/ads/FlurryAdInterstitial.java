// Stand-in for the Flurry SDK (an ad service, not rebuilt): a load fills unless the ad space contains "nofill".
package com.flurry.android.ads;

import android.content.Context;

public class FlurryAdInterstitial {

    private String adSpace;
    private FlurryAdInterstitialListener listener;
    private boolean ready = false;

    public FlurryAdInterstitial(Context context, String adSpace) {
        this.adSpace = adSpace;
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        ready = !adSpace.contains("nofill");
        if (ready) {
            listener.onFetched(this);
        } else {
            listener.onError(this, FlurryAdErrorType.FETCH, 0);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void displayAd() {
        listener.onDisplay(this);
        listener.onClose(this);
    }
}
