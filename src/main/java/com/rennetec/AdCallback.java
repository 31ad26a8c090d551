package com.rennetec;

import com.rennetec.network.BaseNetwork;

/**
 * Listener that the app hands to the waterfall and its networks
 */
public interface AdCallback {

    /**
     * Called for the chosen network once a load fills and the ad is not shown automatically.
     */
    void onAdReady(BaseNetwork network);

    void onNoFill();

    void onAdDisplayed(BaseNetwork network);

    void onAdClosed(BaseNetwork network);

    void onAdClicked(BaseNetwork network);
}
