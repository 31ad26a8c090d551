package com.rennetec.network;

/*
 App Lovin Ad Network integration class
 */

public class AppLovinAdNetwork extends StubAdNetwork {

    /**
     * Arguments are ignored; loading and showing come unchanged from StubAdNetwork.
     */
    public AppLovinAdNetwork(Object... args) {
        super();
    }
}
