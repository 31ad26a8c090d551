/*
 * Immutable pair holding the network that answered a load and whether it filled, as emitted by
 * notifyResult.
 */
package com.rennetec.network;

public class AdResult {
    private boolean filled;
    private BaseNetwork network;

    public AdResult(BaseNetwork network, boolean filled) {
        this.network = network;
        this.filled = filled;
    }

    public boolean isFill() {
        return filled;
    }

    public BaseNetwork getNetwork() {
        return network;
    }
}
