/*
 * Placeholder network that discards its constructor arguments and keeps SimpleNetwork's not-loaded
 * behaviour.
 */
package com.rennetec.network;

public class DefaultNetwork extends SimpleNetwork {
    public DefaultNetwork(Object... args) {
        super();
    }
}
