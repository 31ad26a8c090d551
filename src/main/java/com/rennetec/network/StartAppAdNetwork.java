package com.rennetec.network;

/*
 Start App Ad Network integration class
 */

public class StartAppAdNetwork extends StubAdNetwork {

    /**
     * Arguments are ignored; loading and showing come unchanged from StubAdNetwork.
     */
    public StartAppAdNetwork(Object... args) {
        super();
    }
}
