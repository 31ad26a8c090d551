package com.rennetec;

import android.os.Bundle;

import com.rennetec.network.BaseNetwork;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's start: builds a waterfall from the ad server's JSON, loads it, shows the first fill
 * and prints what the listener heard and what the stand-in ad server got.
 * mvn -q test -Dtest=Example -Dwaterfall=FILE -Dinstant=false -Dtag=T
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Keeps MockWebServer's per-request info logging out of the printed report.
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        String file = System.getProperty("waterfall", "src/test/resources/waterfall.json");
        boolean instant = Boolean.parseBoolean(System.getProperty("instant", "false"));
        // Without -Dtag the tag is null, and the server then never answers tag requests.
        Host host = new Host(System.getProperty("tag"));
        Waterfall waterfall = host.build(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (BaseNetwork network : waterfall) {
            System.out.println("network: position " + network.getOrder() + ", type " + network.getTag() + ", priority " + network.getWeight());
        }
        waterfall.load(instant, new Bundle());
        // A load ends either with an ad shown and closed or with no fill, so either one ends the
        // wait.
        host.awaitEvent("closed", "no fill");
        // An empty waterfall has no networks to report on, so no fill report is waited for.
        if (!waterfall.isEmpty()) {
            host.awaitMessage("fillReport");
        }
        // Gives messages still in flight time to reach the server before they are printed.
        Thread.sleep(500);
        for (String event : host.events) {
            System.out.println("listener: " + event);
        }
        for (JSONObject message : host.messages) {
            System.out.println("server got: " + message);
        }
        host.server.shutdown();
    }
}
