package com.jn.latinartv;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.jn.latinartv.data.DataRadioStation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the MPD server set in the settings (mpd_host, mpd_port), speaking MPD's text protocol
 * over TCP. Each probe and each command opens its own connection (the server greets with
 * "OK MPD <version>"); "connected" means the user chose to play on the server. All network I/O
 * runs off the main thread; listeners may be told changed() on a background thread.
 */
public class MPDClient {

    private static final String TAG = "MPDClient";
    private static final int TIMEOUT_MS = 2000;
    private static final long DISCOVERY_INTERVAL_MS = 2500;

    private static volatile boolean discovered;
    private static volatile boolean connected;
    private static volatile IMPDClientStatusChange listener;
    private static Thread discoveryThread;
    private static Context appContext;
    private static final ExecutorService commands = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mpd-commands");
        t.setDaemon(true);
        return t;
    });

    public static boolean Discovered() {
        return discovered;
    }

    public static boolean Connected() {
        return connected;
    }

    /**
     * Checks the server's greeting in the background, then marks it connected and tells the
     * context if it listens.
     */
    public static void Connect(Context context) {
        appContext = context.getApplicationContext();
        final IMPDClientStatusChange l = context instanceof IMPDClientStatusChange
                ? (IMPDClientStatusChange) context : listener;
        commands.execute(() -> {
            if (send(appContext)) {
                discovered = true;
                connected = true;
                tell(l);
            }
        });
    }

    public static void Disconnect(Context context, IMPDClientStatusChange listener) {
        connected = false;
        tell(listener);
    }

    /**
     * Starts probing the server in the background; listener.changed() may be called off the main
     * thread.
     */
    public static synchronized void StartDiscovery(Context context, IMPDClientStatusChange listener) {
        stopProbing();
        appContext = context.getApplicationContext();
        MPDClient.listener = listener;
        // The cleared state may differ from what the screen showed before it paused.
        tell(listener);
        final Context ctx = appContext;
        discoveryThread = new Thread(() -> {
            while (true) {
                boolean found = send(ctx);
                synchronized (MPDClient.class) {
                    if (discoveryThread != Thread.currentThread()) {
                        return;
                    }
                    if (found != discovered) {
                        discovered = found;
                        connected = connected && found;
                        tell(MPDClient.listener);
                    }
                }
                try {
                    Thread.sleep(DISCOVERY_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "mpd-discovery");
        discoveryThread.setDaemon(true);
        discoveryThread.start();
    }

    /**
     * Idempotent. Nothing is known of the server once probing stops. A call while the listening
     * screen is resumed comes from the onDestroy of a screen left before it, so it is ignored.
     */
    public static synchronized void StopDiscovery() {
        if (listener instanceof LifecycleOwner && ((LifecycleOwner) listener).getLifecycle()
                .getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }
        stopProbing();
    }

    private static void stopProbing() {
        discovered = false;
        if (discoveryThread != null) {
            discoveryThread.interrupt();
            discoveryThread = null;
        }
        listener = null;
    }

    /**
     * Makes the server play the station's stream URL in place of its queue.
     */
    public static void Play(DataRadioStation station, Context context) {
        final Context ctx = context.getApplicationContext();
        final String url = station.url;
        commands.execute(() -> send(ctx, "clear", "add " + quote(url), "play"));
    }

    /**
     * Stops the server's playback.
     */
    public static void Stop() {
        final Context ctx = appContext;
        if (ctx != null) {
            commands.execute(() -> send(ctx, "stop"));
        }
    }

    private static void tell(IMPDClientStatusChange l) {
        if (l != null) {
            l.changed();
        }
    }

    /** An argument in double quotes, with backslash and double quote escaped. */
    static String quote(String arg) {
        return "\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Connects, checks the greeting and sends each command, stopping at the first that does not
     * answer OK. False when the server can't be reached, is no MPD server or refuses a command.
     */
    private static boolean send(Context context, String... lines) {
        String host = PreferenceManager.getDefaultSharedPreferences(context).getString("mpd_host", "127.0.0.1");
        int port;
        try {
            port = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("mpd_port", "6600").trim());
        } catch (NumberFormatException e) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String greeting = in.readLine();
            if (greeting == null || !greeting.startsWith("OK MPD")) {
                return false;
            }
            for (String line : lines) {
                out.write(line + "\n");
                out.flush();
                String answer;
                do {
                    answer = in.readLine();
                    if (answer == null || answer.startsWith("ACK")) {
                        Log.w(TAG, line + ": " + answer);
                        return false;
                    }
                } while (!answer.equals("OK"));
            }
            out.write("close\n");
            out.flush();
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
