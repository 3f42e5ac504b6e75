/*
 * Keeps a single binding to PlayerService shared by every host context, and forwards commands and
 * queries over the IPlayerService binder. bind registers a host and binds once through the
 * application context; unBind drops the host and unbinds when the last one is gone. A play issued
 * before the connection arrives is held in pending and replayed from onServiceConnected. Every
 * query goes through ask, which returns the given fallback when no service is connected or the
 * remote call throws RemoteException.
 */
package com.jn.latinartv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.ImageView;

import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.data.LiveInfo;
import com.jn.latinartv.network.SharedGson;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Static access to the background PlayerService over IPlayerService. One binding serves every
 * host; while it is not connected every query answers a safe default.
 */
public class PlayerServiceUtil {

    /**
     * Non-null while a binding is requested; connect uses it to avoid binding twice.
     */
    private static Context appContext;
    private static IPlayerService service;
    /**
     * The station to play once the connection arrives. Only the latest one is kept, and stop
     * clears it.
     */
    private static DataRadioStation pending;
    /**
     * Weak keys let a host that was never unbound be collected rather than held. Being a set, it
     * counts a host that binds twice only once.
     */
    private static final Set<Context> hosts = Collections.newSetFromMap(new WeakHashMap<>());

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IPlayerService.Stub.asInterface(binder);
            // The pending station is cleared before play is called again, so the replay, with
            // service now set, goes straight to the binder instead of queueing itself.
            if (service != null && pending != null) {
                DataRadioStation station = pending;
                pending = null;
                play(station, appContext);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Queries fall back to their defaults until the service reconnects. appContext stays
            // set, so connect makes no new bind.
            service = null;
        }
    };

    private interface Query<T> {
        T ask(IPlayerService service) throws RemoteException;
    }

    private static <T> T ask(Query<T> query, T fallback) {
        try {
            return service != null ? query.ask(service) : fallback;
        } catch (RemoteException e) {
            return fallback;
        }
    }

    /** A host binding again changes nothing; the service stays bound until its last host lets go. */
    public static void bind(Context context) {
        hosts.add(context);
        connect(context);
    }

    private static void connect(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
            appContext.bindService(new Intent(appContext, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public static void unBind(Context context) {
        hosts.remove(context);
        if (hosts.isEmpty()) {
            disconnect();
        }
    }

    /**
     * Forgets every host as well, so after a shutdown the next bind starts from an empty set.
     */
    private static void disconnect() {
        if (appContext != null) {
            appContext.unbindService(connection);
        }
        appContext = null;
        service = null;
        hosts.clear();
    }

    /**
     * Plays an audio station in the background service; before the service is connected the
     * station waits for the connection.
     */
    public static void play(DataRadioStation station, Context context) {
        try {
            context.startService(new Intent(context, PlayerService.class));
        } catch (IllegalStateException e) {
            // started from the background: the binding alone keeps it
        }
        // With no service yet, the station is stored and a bind is made if none is under way;
        // otherwise the station goes over the binder as JSON.
        if (service == null) {
            pending = station;
            connect(context);
        } else {
            ask(s -> { s.Play(SharedGson.getGson().toJson(station)); return null; }, null);
        }
    }

    public static void stop() {
        // The MPD server is stopped too while the user plays there, and a station still waiting
        // for the connection is dropped.
        if (MPDClient.Connected()) MPDClient.Stop();
        pending = null;
        ask(s -> { s.Stop(); return null; }, null);
    }

    public static void shutdownService() {
        // Unbinding comes before stopService because a service stays alive while it is bound with
        // BIND_AUTO_CREATE.
        if (appContext != null) {
            Context context = appContext;
            disconnect();
            context.stopService(new Intent(context, PlayerService.class));
        }
    }

    public static boolean isPlaying() {
        return ask(IPlayerService::isPlaying, false);
    }

    public static boolean isRecording() {
        return ask(IPlayerService::isRecording, false);
    }

    public static void setRecording(boolean on) {
        ask(s -> { s.setRecording(on); return null; }, null);
    }

    /**
     * Loads url into the view; a null url means the playing station's icon. An empty url (or no
     * station) leaves the view as it is.
     */
    public static void getStationIcon(ImageView imageView, String url) {
        // A null url asks the service for the playing station's logo. If nothing plays or nothing
        // is connected, the url stays null and the view is not touched.
        if (url == null) {
            url = ask(IPlayerService::getStationLogo, null);
        }
        if (!TextUtils.isEmpty(url)) {
            Picasso.get().load(url).placeholder(R.drawable.placeholder).into(imageView);
        }
    }

    public static String getStationId() {
        return ask(IPlayerService::getStationId, null);
    }

    public static String getStationName() {
        return ask(IPlayerService::getStationName, null);
    }

    public static String getStreamName() {
        return ask(IPlayerService::getStreamName, null);
    }

    /**
     * Never null.
     */
    public static LiveInfo getMetadataLive() {
        // The title may be null, but a LiveInfo is always built around it.
        return new LiveInfo(ask(IPlayerService::getMetadataTitle, null));
    }

    public static boolean getIsHls() {
        return ask(IPlayerService::getIsHls, false);
    }

    public static String getMetadataGenre() {
        return ask(IPlayerService::getMetadataGenre, null);
    }

    public static String getMetadataHomepage() {
        return ask(IPlayerService::getMetadataHomepage, null);
    }

    public static long getTransferedBytes() {
        return ask(IPlayerService::getTransferedBytes, 0L);
    }

    public static int getMetadataBitrate() {
        return ask(IPlayerService::getMetadataBitrate, 0);
    }
}
