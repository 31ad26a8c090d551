package com.rennetec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocketListener;

/**
 * WebSocket to the ad server, at the URL that the caller sets
 */
public class BidSocket {

    private final OkHttpClient client = new OkHttpClient();
    private final String url;

    public BidSocket(String url) {
        this.url = url;
    }

    /**
     * Each call opens a new socket; the listeners passed in from Waterfall send once and then
     * close it.
     */
    public void connect(WebSocketListener listener) {
        client.newWebSocket(new Request.Builder().url(url).build(), listener);
    }
}
