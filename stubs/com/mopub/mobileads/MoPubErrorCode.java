// Stand-in for the MoPub SDK (an ad service, not rebuilt): a load fills unless the ad unit id contains "nofill".
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * Only NO_FILL is here; the MoPub SDK's enum has many more codes.
     */
    NO_FILL
}
