package com.rennetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rennetec.network.BaseNetwork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The host's part, for the example and the tests: a Robolectric activity, the listener that the app hands in
 * (it records what it hears and shows an ad when it is ready), and the stand-in for the ad server:
 * okhttp's MockWebServer on loopback, upgraded to a WebSocket, which records each message that it gets
 * and answers a tag request with the tag it was given.
 */
class Host implements AdCallback {

    static final String API_TOKEN = "example-api-token";
    static final String PACKAGE_NAME = "com.example.app";

    final MockWebServer server = new MockWebServer();
    /**
     * Both lists are written from other threads: events from main-looper callbacks, messages from
     * the server's WebSocket thread. Readers lock them while iterating.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<JSONObject>());
    Waterfall waterfall;

    Host(final String tag) throws IOException {
        // Every request is upgraded to a WebSocket, whatever its path.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        try {
                            JSONObject message = new JSONObject(text);
                            messages.add(message);
                            // Only messages of type "tag" get a reply, and only when a tag was
                            // given.
                            if (tag != null && message.optString("type").equals("tag")) {
                                webSocket.send(new JSONObject().put("tag", tag).toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        // Answers the client's close with a normal close (1000) so both sides
                        // finish the close handshake.
                        webSocket.close(1000, null);
                    }
                });
            }
        });
        server.start();
    }

    /** The ad server's JSON, written with single quotes for double ones. */
    static String json(String text) {
        // A value can't hold a single quote, since every one becomes a double quote: {'a':'b'}
        // gives {"a":"b"}.
        return text.replace('\'', '"');
    }

    static String waterfallJson(boolean priorityEnabled, String... items) {
        // The tests rely on waterfallId w1 and status success.
        return json("{'waterfall':{'status':'success','waterfallId':'w1','ttl':60,'priorityEnabled':" + priorityEnabled
                + ",'items':[" + String.join(",", items) + "]}}");
    }

    String url() {
        // The port is the one MockWebServer took in start().
        return "ws://" + server.getHostName() + ":" + server.getPort() + "/";
    }

    Waterfall build(String json) {
        return build(json, new BidSocket(url()));
    }

    Waterfall build(String json, BidSocket socket) {
        // setup() takes the activity through create, start and resume before the networks get it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Waterfall.class, new Waterfall.WaterfallDeserializer(activity, socket, API_TOKEN, PACKAGE_NAME, this))
                .create();
        // Kept so that onAdReady shows on this waterfall; a second build replaces it.
        waterfall = gson.fromJson(json, Waterfall.class);
        return waterfall;
    }

    /** Idles the main looper until the listener has heard an event that starts with one of these, within a bound. */
    boolean awaitEvent(final String... starts) throws Exception {
        return await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Locked because a synchronized list's iterator is not synchronized by itself.
                synchronized (events) {
                    for (String event : events) {
                        for (String start : starts) {
                            if (event.startsWith(start)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    /** Idles the main looper until the server has got a message of that type, within a bound; null if none came. */
    JSONObject awaitMessage(final String type) throws Exception {
        // A one-element array lets the anonymous callable hand the match back.
        final JSONObject[] found = new JSONObject[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (messages) {
                    for (JSONObject message : messages) {
                        if (message.optString("type").equals(type)) {
                            found[0] = message;
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // Null when the 15 s bound ran out first.
        return found[0];
    }

    boolean await(Callable<Boolean> condition) throws Exception {
        // A 15 s bound. On timeout this returns false rather than throwing, so the caller asserts.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Runs tasks posted to the main looper meanwhile; otherwise main-thread callbacks
            // would never run while the test thread waits here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    @Override
    public void onAdReady(BaseNetwork network) {
        events.add("ready " + network.getTag() + " " + network.getOrder());
        // Shows as soon as a network is ready, so a load runs on to display and close.
        waterfall.showAd(network);
    }

    @Override
    public void onNoFill() {
        events.add("no fill");
    }

    @Override
    public void onAdDisplayed(BaseNetwork network) {
        events.add("displayed " + network.getTag() + " " + network.getOrder());
    }

    @Override
    public void onAdClosed(BaseNetwork network) {
        events.add("closed " + network.getTag() + " " + network.getOrder());
    }

    @Override
    public void onAdClicked(BaseNetwork network) {
        events.add("clicked " + network.getTag() + " " + network.getOrder());
    }
}
