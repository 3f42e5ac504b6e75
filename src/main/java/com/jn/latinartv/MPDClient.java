package com.jn.latinartv;

import android.content.Context;

import com.jn.latinartv.data.DataRadioStation;

/**
 * Client of the MPD server set in the settings. Skeleton for now: nothing is ever discovered or
 * connected.
 */
public class MPDClient {

    public static boolean Discovered() {
        return false;
    }

    public static boolean Connected() {
        return false;
    }

    public static void Connect(Context context) {
    }

    public static void Disconnect(Context context, IMPDClientStatusChange listener) {
    }

    /**
     * Starts probing the server in the background; listener.changed() may be called off the main
     * thread.
     */
    public static void StartDiscovery(Context context, IMPDClientStatusChange listener) {
    }

    /**
     * Idempotent.
     */
    public static void StopDiscovery() {
    }

    public static void Play(DataRadioStation station, Context context) {
    }
}
