/*
 * Runs two MonitorServer processes on loopback, each serving a temporary status file, and drives
 * queries through Host rounds. The servers start once for the class and stay up; launch rewrites
 * both status files before each test, so edits made by one test don't reach the next. Row 0 is the
 * summary and host rows follow in insert order. Status holds the reply lines shown at the current
 * detail level, and ip holds a value, then @ and the address, or 0.0@NETWORK ERROR.
 */
package net.velvatec.ponymonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Query, end of round, refresh and detail level against two stand-in monitor servers
 * (stubs/MonitorServer.java).
 */
@RunWith(RobolectricTestRunner.class)
public class QueryTest {
    private static final List<Process> servers = new ArrayList<>();
    private static File statusA;
    private static File statusB;
    private static int portA;
    private static int portB;
    private Host host;

    private static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket is closed at once, so the port usually has no
        // listener, which also gives the refused queries their address.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static int startServer(File status) throws Exception {
        int port = freePort();
        // Runs the server from its source file with the same java; inheritIO sends its error lines
        // to the test output.
        servers.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MonitorServer.java",
                String.valueOf(port), status.getPath()).inheritIO().start());
        // Polls every 100 ms for up to 60 seconds, since compiling and starting the server takes
        // time; a probe sends no request, so it gets no reply.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try (Socket probe = new Socket("localhost", port)) {
                return port;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        statusA = File.createTempFile("status-a", ".txt");
        statusB = File.createTempFile("status-b", ".txt");
        portA = startServer(statusA);
        portB = startServer(statusB);
    }

    @AfterClass
    public static void stopServers() {
        servers.forEach(Process::destroy);
    }

    @Before
    public void launch() throws IOException {
        Files.writeString(statusA.toPath(), "name=alpha\nDevice=eth0\nstandby=s1\nstandby=s2\nconnected=c1\n"
                + "waiting=w1\nlistenOn=l1\nx\nversion=1.2\nmode=relay\n");
        Files.writeString(statusB.toPath(), "name=beta\nversion=1.2\nmode=relay\n");
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String row(int position, String key) {
        return (String) host.rows().get(position).get(key);
    }

    @Test
    public void queryShowsReplyLinesOrTheNetworkError() throws Exception {
        host.insert("localhost:" + portA);
        host.insert("localhost:" + freePort());
        host.round();
        assertEquals("ponyMonitor", host.activity.getTitle().toString());
        // At the default level only name, version and mode are shown; the unreachable port shows
        // its exception message.
        assertEquals("name=alpha\nversion=1.2\nmode=relay\n", row(1, "status"));
        assertEquals("1.2@127.0.0.1", row(1, "ip"));
        assertEquals("Connection refused\n", row(2, "status"));
        assertEquals("0.0@NETWORK ERROR", row(2, "ip"));
    }

    @Test
    public void silentPeerTimesOutAndItsSocketIsClosed() throws Exception {
        // This socket accepts connections into its backlog but never answers, so the query must
        // end by its own read timeout within the 30 seconds round allows.
        try (ServerSocket silent = new ServerSocket(0)) {
            host.insert("localhost:" + silent.getLocalPort());
            host.round();
            assertEquals("ponyMonitor", host.activity.getTitle().toString());
            assertEquals("Read timed out\n", row(1, "status"));
            assertEquals("0.0@NETWORK ERROR", row(1, "ip"));
            try (Socket peer = silent.accept()) {
                peer.setSoTimeout(1000);
                // Reading up to 9 bytes yields 8 only if the client sent its 8-byte request and
                // then closed; an open socket would block until the 1-second timeout and throw.
                assertEquals(8, peer.getInputStream().readNBytes(9).length); // the request, then the end
            }
        }
    }

    @Test
    public void serviceRestartedWithoutIntentKeepsRunning() {
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        // A null intent, as Android passes when it restarts a sticky service, must be handled and
        // still return START_STICKY.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
        service.destroy();
    }

    @Test
    public void roundEndSumsUpLinesMostHostsShare() throws Exception {
        host.insert("localhost:" + portA);
        host.insert("localhost:" + portB);
        host.insert("0:" + portA); // four characters or fewer before the colon are queried too
        host.round();
        assertEquals("mode=relay\nversion=1.2\n", row(0, "status"));
        assertEquals("0.6.11", row(0, "ip"));
        // name=alpha is seen twice too, but not as often as the lines all three share.
        assertEquals("name=alpha\n", row(1, "status"));
        assertEquals("name=beta\n", row(2, "status"));
        assertEquals("name=alpha\n", row(3, "status"));
        assertEquals("1.2@0.0.0.0", row(3, "ip"));
    }

    @Test
    public void replyReachesOnlyTheRowOfItsOwnAddress() throws Exception {
        // Both rows reach the same server under different addresses; the second round's reply must
        // update only the row whose address matches, so row 1 keeps beta.
        host.insert("0:" + portB);
        host.round();
        Files.writeString(statusB.toPath(), "name=gamma\n");
        host.insert("0.0.0.0:" + portB);
        host.round();
        assertEquals("name=beta\nversion=1.2\nmode=relay\n", row(1, "status"));
        assertEquals("name=gamma\n", row(2, "status"));
    }

    @Test
    public void fabQueriesEveryHostAgain() throws Exception {
        host.insert("localhost:" + portB);
        host.insert("localhost:" + freePort());
        host.round();
        Files.writeString(statusB.toPath(), "name=delta\n");
        // A query that ends at once must not keep its host from the next round.
        for (int i = 0; i < 20; i++) {
            // Each click must reset every host row to connecting... at once while leaving the
            // summary row as it is; the refused host finishes almost at once, and 20 repetitions
            // exercise that.
            host.activity.findViewById(R.id.fab).performClick();
            assertEquals("connecting...", row(1, "ip"));
            assertEquals("connecting...", row(2, "ip"));
            assertEquals("0.6.11", row(0, "ip"));
            host.round();
            assertEquals("name=delta\n", row(1, "status"));
            assertEquals("0.0@NETWORK ERROR", row(2, "ip"));
        }
    }

    @Test
    public void toggleCyclesDetailLevelAndQueriesAgain() throws Exception {
        host.insert("localhost:" + portA);
        host.round();
        String[][] levels = {
            {"name=alpha\nDevice=eth0\nversion=1.2\nmode=relay\n", "1.2@127.0.0.1"},
            {"name=alpha\nDevice=eth0\nstandby=s1\nstandby=s2\nconnected=c1\nwaiting=w1\nlistenOn=l1\n"
                    + "version=1.2\nmode=relay\n", "0.0@127.0.0.1"},
            {"name=alpha\nversion=1.2\nmode=relay\n", "1.2@127.0.0.1"}};
        for (String[] level : levels) {
            shadowOf(host.activity).clickMenuItem(R.id.action_toggle);
            assertEquals("connecting...", row(1, "ip"));
            host.round();
            assertEquals(level[0], row(1, "status"));
            assertEquals(level[1], row(1, "ip"));
        }
    }
}
