/*
 * Always reports no fill through StubAdNetwork, and its constructor arguments are ignored.
 */
package com.rennetec.network;

public class ChartboostAdNetwork extends StubAdNetwork {


    public ChartboostAdNetwork(Object... args) {
        super();
    }


}
