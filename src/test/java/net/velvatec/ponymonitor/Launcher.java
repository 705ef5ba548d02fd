package net.velvatec.ponymonitor;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity under Robolectric, enters each host of -Dhosts (host:port, comma
 * separated) through menu Insert, and prints the screen when the round ends. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws InterruptedException {
        Host host = new Host();
        for (String address : System.getProperty("hosts", "").split(",")) {
            host.insert(address);
        }
        host.round();
        System.out.println("title: " + host.activity.getTitle());
        for (Map<?, ?> row : host.rows()) {
            System.out.println("\n" + row.get("address") + "  [" + row.get("ip") + "]\n" + String.valueOf(row.get("status")).trim());
        }
        host.close();
    }
}
