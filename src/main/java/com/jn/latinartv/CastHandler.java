/*
 * Wires Google Cast through static state that every caller shares. onCreate must run first: when
 * Play services are available it requests the shared CastContext and, once that task succeeds,
 * stores the session manager and registers the single listener. The listener and onResume copy the
 * current session into mCastSession, while suspension, end, resume failure and onPause clear it,
 * so isCastSessionAvailable follows those events. PlayRemote and PlayRemoteVideo build media
 * metadata and load the stream onto the session's remote media client, and do nothing while the
 * session manager is still null.
 */
package com.jn.latinartv;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.HlsSegmentFormat;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public class CastHandler {

    /**
     * Stays null until the CastContext task succeeds; onPause, onResume and both play methods test
     * it before touching Cast.
     */
    private static SessionManager mSessionManager;
    /**
     * Context passed to onCreate, held until the next onCreate replaces it; invalidateOptions
     * later calls into it reflectively.
     */
    private static Context activity;
    private static Task<CastContext> castContextTask;
    private static Executor executor;
    /**
     * Written by the listener, onPause and onResume; non-null means a session was current at the
     * last of those events.
     */
    public static CastSession mCastSession;
    /**
     * A single shared instance, so onPause removes the same object that onCreate and onResume
     * added.
     */
    private static final SessionManagerListener mSessionManagerListener = new SessionManagerListenerImpl();

        public static boolean isReal() {
                return true;
            }
        /**
         * Start and resume refresh the menu and take the manager's current session; suspension,
         * end and resume failure clear it; the other callbacks only log.
         */
        private static class SessionManagerListenerImpl implements SessionManagerListener {
            @Override
            public void onSessionStarting(Session session) {
                Log.i("CAST", "onSessionStarting");

            }

            @Override
            public void onSessionStarted(Session session, String sessionId) {
                Log.i("CAST", "onSessionStarted");
                invalidateOptions();
                if(mSessionManager != null) {
                    mCastSession = mSessionManager.getCurrentCastSession();
                }
            }

            @Override
            public void onSessionStartFailed(Session session, int errorCode) {
                // A failed start leaves mCastSession as it was.
                Log.i("CAST", "onSessionStartFailed");
            }

            @Override
            public void onSessionEnding(Session session) {
                Log.i("CAST", "onSessionEnding");

            }

            @Override
            public void onSessionResumed(Session session, boolean wasSuspended) {
                Log.i("CAST", "onSessionStarting");
                invalidateOptions();
                if(mSessionManager != null) {
                    mCastSession = mSessionManager.getCurrentCastSession();
                }
            }

            @Override
            public void onSessionResumeFailed(Session session, int errorCode) {
                Log.i("CAST", "onSessionResumeFailed");
                mCastSession = null;
            }

            @Override
            public void onSessionSuspended(Session session, int reason) {
                Log.i("CAST", "onSessionSuspended");
                // Clearing the session makes isCastSessionAvailable report false until a start, a
                // resume or onResume sets it again.
                mCastSession = null;
            }

            @Override
            public void onSessionEnded(Session session, int error) {
                Log.i("CAST", "onSessionEnded" );
                mCastSession = null;
            }

            @Override
            public void onSessionResuming(Session session, String sessionId) {
                Log.i("CAST", "onSessionResuming");
            }
        };

    public static void	onCreate(Context context) {
        activity = context;
        // This executor runs each callback directly on the thread that completes the task, with no
        // hand-off to another thread.
        executor = Runnable::run;
        try {
            // Cast is set up only when Play services report SUCCESS; otherwise the session manager
            // stays null and the play methods return without doing anything.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                castContextTask = CastContext.getSharedInstance(context, executor);
                // The session manager is taken once the task succeeds; a failed task leaves
                // mSessionManager null.
                castContextTask.addOnSuccessListener(executor, castContext -> {
                    mSessionManager = castContext.getSessionManager();
                    mSessionManager.addSessionManagerListener(mSessionManagerListener);
                });
            }
        } catch (Exception e) {
            // Setup errors are only logged, which leaves the handler inactive.
            Log.e("ERR", e.toString());
        }
    }
    public static void	onPause(){
        if (mSessionManager != null) {
            mSessionManager.removeSessionManagerListener(mSessionManagerListener);
            // The session is dropped while paused, even if the receiver is still connected, so
            // callers see no session until onResume.
            mCastSession = null;
        }
    }
    public static void onResume(){
        if (mSessionManager != null) {
            // Picks up a session that started or resumed while the listener was removed.
            mCastSession = mSessionManager.getCurrentCastSession();
            mSessionManager.addSessionManagerListener(mSessionManagerListener);
        }
    }
    /**
     * The menu must already contain the media_route_menu_item entry, which the Cast button factory
     * turns into the route picker.
     */
    public static MenuItem getRouteItem(Context context, Menu menu){return CastButtonFactory.setUpMediaRouteButton(context, menu, R.id.media_route_menu_item);}
    public static boolean isCastSessionAvailable(){return mCastSession != null;}
    public static void PlayRemote(String mediaTitle, String mediaSubtitle, String media, String mediaIconUri) {
        if (mSessionManager != null) {
            Log.i("CAST", mediaTitle);
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
            metadata.putString(MediaMetadata.KEY_TITLE, mediaTitle);
            metadata.putString(MediaMetadata.KEY_SUBTITLE, mediaSubtitle);
            // The icon URI becomes the media's only image.
            metadata.addImage(new WebImage(Uri.parse(mediaIconUri)));
            MediaInfo info = new MediaInfo.Builder(media).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType("audio/*")
                    .setHlsSegmentFormat(HlsSegmentFormat.AAC).setMetadata(metadata).build();
            MediaLoadOptions options = new MediaLoadOptions.Builder().setAutoplay(true).build();
            RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
            // With no remote media client on the session, nothing is loaded.
            if (remoteMediaClient != null) {
                remoteMediaClient.load(info, options);
            }
        }
    }
    public static void PlayRemoteVideo(String mediaTitle, String mediaSubtitle, String media, String mediaIconUri) {
        if (mSessionManager != null) {
            Log.i("CAST", mediaTitle);
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, mediaTitle);
            metadata.putString(MediaMetadata.KEY_SUBTITLE, mediaSubtitle);
            metadata.addImage(new WebImage(Uri.parse(mediaIconUri)));
            MediaInfo info = new MediaInfo.Builder(media).setStreamType(MediaInfo.STREAM_TYPE_LIVE).setContentType("video/*").setMetadata(metadata)
                    .build();
            MediaLoadOptions options = new MediaLoadOptions.Builder().setAutoplay(true).build();
            RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.load(info, options);
            }
        }
    }

    // Calls invalidateOptionsMenu on the stored context if it provides one
    private static void invalidateOptions() {
        try {
            // Runs on session start and resume; a context without this public no-argument method,
            // or a null context before onCreate, throws an exception that is caught here and only
            // printed.
            activity.getClass().getMethod("invalidateOptionsMenu").invoke(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    }
