// Stand-in for the Google Mobile Ads (DFP) SDK (an ad service, not rebuilt): a load fills unless the ad unit id contains "nofill".
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }
}
