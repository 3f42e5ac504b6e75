package com.jn.latinartv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.jn.latinartv.activities.ExoPlayerActivity;
import com.jn.latinartv.activities.HtmlPlayerActivity;
import com.jn.latinartv.data.DataRadioStation;

import java.util.Locale;

public class Utils {

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The style chosen by the "theme_name" setting: dark for theme_dark, light otherwise.
     */
    public static int getThemeResId(Context context) {
        String theme = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("theme_name", context.getString(R.string.theme_light));
        if (context.getString(R.string.theme_dark).equals(theme)) {
            return R.style.AppTheme_Dark;
        }
        return R.style.AppTheme_Light;
    }

    public static void loadToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * True means OFFLINE: there is no active network or it is not connected.
     */
    public static boolean isOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info == null || !info.isConnected();
    }

    /**
     * For example 512 gives "512 B", 3482 gives "3.4 KB" and 1258291 gives "1.2 MB".
     */
    public static String getReadableBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * Plays the station: on the cast device when a session is on, on the MPD server when connected
     * (audio), in PlayerService (audio), in HtmlPlayerActivity (html) or else in ExoPlayerActivity.
     */
    public static void Play(DataRadioStation station, Context context) {
        String logo = station.logo != null ? station.logo : "";
        if (CastHandler.isCastSessionAvailable()) {
            if ("audio".equals(station.type)) {
                CastHandler.PlayRemote(station.name, station.description, station.url, logo);
            } else {
                CastHandler.PlayRemoteVideo(station.name, station.description, station.url, logo);
            }
        } else if (MPDClient.Connected() && "audio".equals(station.type)) {
            MPDClient.Play(station, context);
        } else if ("audio".equals(station.type)) {
            PlayerServiceUtil.play(station, context);
        } else if ("html".equals(station.type)) {
            Intent intent = new Intent(context, HtmlPlayerActivity.class);
            intent.putExtra("tvurl", station.url);
            startActivity(context, intent);
        } else {
            startActivity(context, ExoPlayerActivity.getIntent(context, station));
        }
    }

    /**
     * With external true, hands the stream URL to another app through a chooser (audio/* or
     * video/*); otherwise the same as Play(station, context).
     */
    public static void Play(DataRadioStation station, Context context, boolean external) {
        if (!external) {
            Play(station, context);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(station.url), "audio".equals(station.type) ? "audio/*" : "video/*");
        startActivity(context, Intent.createChooser(intent, station.name));
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
