package com.rennetec.network;

public class AdResult {
    private boolean filled;
    private AdNetwork network;

    public AdResult(AdNetwork network, boolean filled) {
        this.network = network;
        this.filled = filled;
    }

    public boolean isFilled() {
        return filled;
    }

    public AdNetwork getNetwork() {
        return network;
    }
}
