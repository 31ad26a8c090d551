// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt): a load fills unless the placement id contains "nofill".
package com.facebook.ads;

public class AdError {

    public static final AdError NO_FILL = new AdError();
}
