/*
 * Stacks a full-size SurfaceView and a station-name label in a FrameLayout. setPlayer hands that
 * surface to an ExoPlayer, so the video renders underneath the label.
 */
package com.jn.latinartv.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;

/**
 * Video surface of ExoPlayerActivity with the station name on top.
 */
public class PlayerView extends FrameLayout {

    private final SurfaceView surfaceView;
    private final TextView stationName;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        stationName = new TextView(context);
        // Added after the surface, so the FrameLayout draws it on top, in the top-start corner.
        addView(stationName, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    public void setStationName(String name) {
        stationName.setText(name);
    }

    /**
     * Renders the player's video on this view's surface.
     */
    public void setPlayer(ExoPlayer player) {
        player.setVideoSurfaceView(surfaceView);
    }
}
