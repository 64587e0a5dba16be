package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/**
 * The score feed pushes the state of a rally played on the scoring screen to a connected client.
 * The server's address lookup is pointed at loopback, so nothing leaves this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScoreFeedTest.ShadowUtils.class, instrumentedPackages = "com.alrirel.badmintonumpire")
public class ScoreFeedTest {

    @Implements(Utils.class)
    public static class ShadowUtils {
        @Implementation
        protected static InetAddress findIpAddress() {
            return InetAddress.getLoopbackAddress();
        }
    }

    @Test
    public void rallyIsPushedToConnectedClient() throws Exception {
        ApplicationEx app = ApplicationEx.getInstance();
        // Fails early if the shadow is not in force.
        assertTrue(Utils.findIpAddress().isLoopbackAddress());
        // The free build does not start the server by itself.
        assertFalse(app.mMatchServer.isServerStarted());

        ScoringActivity scoring = MatchPlay.openScoring(MatchPlay.singlesState(3, 21, 11, 30));

        assertTrue(app.mMatchServer.startServer());
        try (Socket socket = new Socket()) {
            // Five-second connect and read timeouts make a silent server fail the test instead of
            // hanging it.
            socket.connect(new InetSocketAddress("127.0.0.1", 8080), 5000);
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // The state is sent as soon as the client connects, before any rally.
            assertTrue(in.readLine().contains("rightScore=\"0\""));

            scoring.findViewById(R.id.buttonRightScore).performClick();
            String line = in.readLine();
            assertTrue(line, line.contains("leftScore=\"0\"") && line.contains("rightScore=\"1\""));
            // The line is the whole state XML with CR and LF removed, which lets one readLine take
            // one state.
            assertEquals(app.mCurrentMatchState.toXmlString().replaceAll("\n|\r", ""), line);
        } finally {
            app.mMatchServer.stopServer();
        }
    }

    @Test
    public void feedToAClientThatLeftEndsAtTheNextRallies() throws Exception {
        ApplicationEx app = ApplicationEx.getInstance();
        ScoringActivity scoring = MatchPlay.openScoring(MatchPlay.singlesState(3, 21, 11, 30));
        assertTrue(app.mMatchServer.startServer());
        // Threads seen before connecting are removed below, so the one left is the reply thread
        // made for this client.
        Set<Thread> feeds = feedThreads();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 8080), 5000);
            socket.setSoTimeout(5000);
            new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
        } finally {
            // Try-with-resources closes the socket before this finally runs, so the client is gone
            // before the server stops.
            app.mMatchServer.stopServer();
        }
        Set<Thread> added = feedThreads();
        added.removeAll(feeds);
        assertEquals(1, added.size());
        Thread feed = added.iterator().next();

        // Each rally gives the reply thread a state to write to the closed socket; join waits up
        // to a second, and the loop ends early once the thread has stopped.
        for (int rally = 0; rally < 5 && feed.isAlive(); rally++) {
            scoring.findViewById(R.id.buttonRightScore).performClick();
            feed.join(1000);
        }
        assertFalse(feed.isAlive());
    }

    /** The threads now feeding a client. */
    private static Set<Thread> feedThreads() {
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                // A thread with any frame of a class ending in SocketServerReplyThread counts; the
                // set keeps it once however many such frames it has.
                if (frame.getClassName().endsWith("SocketServerReplyThread")) {
                    threads.add(thread);
                }
            }
        });
        return threads;
    }
}
