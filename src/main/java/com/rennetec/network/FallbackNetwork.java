/*
 * Same behaviour as DefaultNetwork: the arguments are ignored and each load reports not loaded.
 */
package com.rennetec.network;

public class FallbackNetwork extends SimpleNetwork {
    public FallbackNetwork(Object... args) {
        super();
    }
}
