// Stand-in for the Google Mobile Ads (DFP) SDK (an ad service, not rebuilt): a load fills unless the ad unit id contains "nofill".
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

public class PublisherAdRequest {

    public static class Builder {

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
