package com.rennetec.network;

/*
 Amazon Ad Network integration class
 */

public class AmazonAdNetwork extends StubAdNetwork {

    /**
     * Arguments are ignored; loading and showing come unchanged from StubAdNetwork.
     */
    public AmazonAdNetwork(Object... args) {
        super();
    }
}
