// Stand-in for the Flurry SDK (an ad service, not rebuilt): a load fills unless the ad space contains "nofill".
package com.flurry.android.ads;

public enum FlurryAdErrorType {
    FETCH
}
