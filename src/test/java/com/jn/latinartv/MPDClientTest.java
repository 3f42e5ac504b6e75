/*
 * Drives a station list screen against a fake MPD server on loopback and checks the menu icons,
 * the commands sent and how discovery survives screen changes. Each test opens the screen through
 * openRadios, which points the mpd_host and mpd_port settings at a FakeMpd. The test then starts
 * the server's accept loop, or holds it back, to control what the client finds. MPDClient and
 * CountryActivity.COUNTRY_ID are static, so tearDown destroys every screen built, stops discovery,
 * disconnects and clears the country.
 */
package com.jn.latinartv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;

import com.jn.latinartv.activities.ActivityStations;
import com.jn.latinartv.activities.CountryActivity;
import com.jn.latinartv.data.DataStreams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MPDClientTest {

    /** A tiny MPD on 127.0.0.1: greets, answers OK to every command line and records them. */
    static class FakeMpd implements AutoCloseable {
        /**
         * Port 0 in the constructor lets the system pick a free port, which openRadios reads back
         * with getLocalPort.
         */
        final ServerSocket socket;
        /**
         * The server thread writes this list and the test thread reads it, hence the concurrent
         * list. It keeps every line received, in order, across connections, except the closing
         * close line.
         */
        final List<String> commands = new CopyOnWriteArrayList<>();
        final AtomicInteger connections = new AtomicInteger();

        FakeMpd() throws IOException {
            // Backlog of 50, bound to loopback only. From here the socket listens, but until start
            // runs nothing accepts or greets, so a client sees no MPD greeting.
            socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }

        /**
         * Serves one connection at a time: greet, answer OK to each line until the peer hangs up
         * or sends close, then accept the next. Returns this so it can be chained after the
         * constructor.
         */
        FakeMpd start(String greeting) {
            Thread t = new Thread(() -> {
                while (true) {
                    try (Socket s = socket.accept()) {
                        connections.incrementAndGet();
                        OutputStream out = s.getOutputStream();
                        out.write((greeting + "\n").getBytes(StandardCharsets.UTF_8));
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                        for (String line; (line = in.readLine()) != null && !line.equals("close"); ) {
                            commands.add(line);
                            out.write("OK\n".getBytes(StandardCharsets.UTF_8));
                        }
                    } catch (IOException e) {
                        // An accept that fails because close was called ends the thread. Any other
                        // I/O error only drops that connection, and the loop accepts again.
                        if (socket.isClosed()) {
                            return;
                        }
                    }
                }
            });
            // A daemon thread, so a thread blocked in accept cannot keep the JVM alive.
            t.setDaemon(true);
            t.start();
            return this;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every screen openRadios builds, so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<ActivityStations>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<ActivityStations> c : controllers) {
            c.pause().stop().destroy();
        }
        MPDClient.StopDiscovery();
        MPDClient.Disconnect(app, null);
        CountryActivity.COUNTRY_ID = null;
    }

    private ActivityStations openRadios(FakeMpd mpd) {
        TestSupport.server();
        // commit writes synchronously, so the settings are in place before the screen is set up
        // and starts looking for the server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mpd_host", "127.0.0.1")
                .putString("mpd_port", String.valueOf(mpd.socket.getLocalPort())).commit();
        CountryActivity.COUNTRY_ID = "ar";
        DataStreams radio = new DataStreams();
        radio.id = "audio";
        radio.name = "Radio";
        controllers.add(Robolectric.buildActivity(ActivityStations.class,
                ActivityStations.getExecutionIntent(app, radio)).setup());
        return controllers.get(controllers.size() - 1).get();
    }

    /**
     * Reads one item's visibility from the options menu that Robolectric recorded for the screen.
     */
    private static boolean shows(ActivityStations activity, int item) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu.findItem(item).isVisible();
    }

    @Test
    public void menuFindsConnectsAndDisconnects() throws IOException {
        try (FakeMpd mpd = new FakeMpd()) {
            ActivityStations activity = openRadios(mpd);
            // The server is not started yet, so no greeting arrives and neither icon shows.
            assertFalse(shows(activity, R.id.action_mpd_nok) || shows(activity, R.id.action_mpd_ok));

            mpd.start("OK MPD 0.23.0");
            // Once greeted, the not-connected icon appears. Clicking it connects and swaps the
            // icons, and clicking the other icon disconnects again.
            assertTrue(TestSupport.waitFor(() -> shows(activity, R.id.action_mpd_nok)));
            assertFalse(shows(activity, R.id.action_mpd_ok));

            shadowOf(activity).clickMenuItem(R.id.action_mpd_nok);
            assertTrue(TestSupport.waitFor(() -> shows(activity, R.id.action_mpd_ok)));
            assertFalse(shows(activity, R.id.action_mpd_nok));

            shadowOf(activity).clickMenuItem(R.id.action_mpd_ok);
            assertTrue(TestSupport.waitFor(() -> shows(activity, R.id.action_mpd_nok)));
            assertFalse(shows(activity, R.id.action_mpd_ok));
        }
    }

    @Test
    public void playingWhileConnectedSendsTheStreamToTheServer() throws IOException {
        try (FakeMpd mpd = new FakeMpd().start("OK MPD 0.23.0")) {
            ActivityStations activity = openRadios(mpd);
            assertTrue(TestSupport.waitFor(() -> shows(activity, R.id.action_mpd_nok)));
            shadowOf(activity).clickMenuItem(R.id.action_mpd_nok);
            assertTrue(TestSupport.waitFor(MPDClient::Connected));
            RecyclerView list = activity.findViewById(R.id.listView);
            assertTrue(TestSupport.waitFor(() -> list.getChildCount() > 0));

            list.getChildAt(0).performClick();
            assertTrue(TestSupport.waitFor(() -> mpd.commands.contains("play")));
            // One tap is expected to send exactly three commands: clear, an add of the stub
            // server's stream URL for station 1001, and play.
            assertEquals(3, mpd.commands.size());
            assertEquals("clear", mpd.commands.get(0));
            assertTrue(mpd.commands.get(1), mpd.commands.get(1).matches("add \"http://127\\.0\\.0\\.1:\\d+/stream/1001\""));

            // Stopping the local player is expected to send stop to the server as well.
            PlayerServiceUtil.stop();
            assertTrue(TestSupport.waitFor(() -> mpd.commands.contains("stop")));
        }
    }

    @Test
    public void wrongPortLeavesBothIconsHidden() throws IOException {
        try (FakeMpd other = new FakeMpd().start("HTTP/1.0 400 Bad Request")) {
            ActivityStations activity = openRadios(other);
            // The greeting is not an MPD one. Waiting for a second connection shows the client
            // kept probing after the first reply.
            assertTrue(TestSupport.waitFor(() -> other.connections.get() >= 2));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(shows(activity, R.id.action_mpd_nok) || shows(activity, R.id.action_mpd_ok));
        }
    }

    @Test
    public void discoveryGoesOnAfterComingBackToAScreen() throws IOException {
        try (FakeMpd mpd = new FakeMpd()) {
            ActivityStations first = openRadios(mpd);
            // Pause the first screen, open and pause a second, resume the first, then destroy the
            // second. After that, discovery must still be running for the first screen when the
            // server finally starts.
            controllers.get(0).pause();
            openRadios(mpd);
            controllers.get(1).pause();
            controllers.get(0).resume();
            controllers.get(1).stop().destroy(); // the left screen's onDestroy stops discovery too
            // Removed so that tearDown does not destroy this screen a second time.
            controllers.remove(1);

            mpd.start("OK MPD 0.23.0");
            assertTrue(TestSupport.waitFor(() -> shows(first, R.id.action_mpd_nok)));
        }
    }
}
