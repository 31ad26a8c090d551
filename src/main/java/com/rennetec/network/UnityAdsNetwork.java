package com.rennetec.network;

/*
 Unity Ads Network integration class
 */

public class UnityAdsNetwork extends StubAdNetwork {

    /**
     * Arguments are ignored; loading and showing come unchanged from StubAdNetwork.
     */
    public UnityAdsNetwork(Object... args) {
        super();
    }
}
