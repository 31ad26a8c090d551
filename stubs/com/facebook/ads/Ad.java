// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt): a load fills unless the placement id contains "nofill".
package com.facebook.ads;

public interface Ad {
}
