/*
 * Sets up process-wide state at startup: initialises the token client, builds one favourites,
 * history and audio-history manager for screens to fetch through the getters, and installs a
 * shared Picasso instance.
 */
package com.jn.latinartv;

import android.app.Application;

import com.jn.latinartv.network.login.TokenClient;
import com.squareup.picasso.Picasso;

/**
 * Holds the one shared favourites, history and audio-history manager of the process.
 */
public class LatinaRtvApp extends Application {

    private FavouriteManager favouriteManager;
    private HistoryManager historyManager;
    private HistoryAudioManager historyAudioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        TokenClient.init(this);
        favouriteManager = new FavouriteManager(this);
        historyManager = new HistoryManager(this);
        historyAudioManager = new HistoryAudioManager(this);
        // Picasso accepts a singleton only once and throws IllegalStateException on a second
        // install, so catching it keeps a repeated onCreate in the same process from crashing.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException e) {
            // Already set (Robolectric keeps statics between tests).
        }
    }

    public FavouriteManager getFavouriteManager() {
        return favouriteManager;
    }

    public HistoryManager getHistoryManager() {
        return historyManager;
    }

    public HistoryAudioManager getHistoryAudioManager() {
        return historyAudioManager;
    }
}
