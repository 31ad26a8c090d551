package com.rennetec.network;

/*
 Iron Source Ad Network integration class
 */

public class IronSourceAdNetwork extends StubAdNetwork {

    /**
     * Arguments are ignored; loading and showing come unchanged from StubAdNetwork.
     */
    public IronSourceAdNetwork(Object... args) {
        super();
    }
}
