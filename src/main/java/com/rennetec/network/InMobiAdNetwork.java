package com.rennetec.network;

/*
 Inmobi Ad Network integration class
 */

public class InMobiAdNetwork extends StubAdNetwork {

    /**
     * Arguments are ignored; loading and showing come unchanged from StubAdNetwork.
     */
    public InMobiAdNetwork(Object... args) {
        super();
    }
}
