package com.jn.latinartv;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.data.LiveInfo;
import com.squareup.picasso.Picasso;

/**
 * Static access to the background PlayerService. Skeleton for now: nothing plays and every query
 * answers a safe default.
 */
public class PlayerServiceUtil {

    public static void bind(Context context) {
    }

    public static void unBind(Context context) {
    }

    /**
     * Plays an audio station in the background service.
     */
    public static void play(DataRadioStation station, Context context) {
    }

    public static void stop() {
        if (MPDClient.Connected()) MPDClient.Stop();
    }

    public static void shutdownService() {
    }

    public static boolean isPlaying() {
        return false;
    }

    public static boolean isRecording() {
        return false;
    }

    /**
     * Loads url into the view; a null or empty url leaves the view as it is.
     */
    public static void getStationIcon(ImageView imageView, String url) {
        if (!TextUtils.isEmpty(url)) {
            Picasso.get().load(url).placeholder(R.drawable.placeholder).into(imageView);
        }
    }

    public static String getStationId() {
        return null;
    }

    public static String getStationName() {
        return null;
    }

    public static String getStreamName() {
        return null;
    }

    /**
     * Never null.
     */
    public static LiveInfo getMetadataLive() {
        return new LiveInfo(null);
    }

    public static boolean getIsHls() {
        return false;
    }

    public static String getMetadataGenre() {
        return null;
    }

    public static String getMetadataHomepage() {
        return null;
    }

    public static long getTransferedBytes() {
        return 0;
    }

    public static int getMetadataBitrate() {
        return 0;
    }
}
