/*
 * Binds to the player service in onCreate and unbinds in onDestroy; only while the screen is
 * resumed does a main-thread loop call update every second, pulling all shown values from
 * PlayerServiceUtil. Stop and the record switch send commands back through the same helper, and
 * the next refresh shows their effect.
 */
package com.jn.latinartv.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;

/**
 * Now playing: the station, its live title, stream info and bytes (refreshed every second), stop
 * and the record switch.
 */
public class ActivityPlayerInfo extends AppCompatActivity {

    /**
     * A main-looper Handler, so update always touches the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            update();
            // The runnable re-posts itself, so the loop runs until onPause removes it.
            handler.postDelayed(this, 1000);
        }
    };
    private SwitchCompat switchRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        PlayerServiceUtil.bind(this);
        findViewById(R.id.buttonStop).setOnClickListener(v -> {
            PlayerServiceUtil.stop();
            // Refreshes at once so the stopped state shows without waiting up to a second.
            update();
        });
        switchRecord = findViewById(R.id.switchRecord);
        switchRecord.setOnCheckedChangeListener((button, on) -> {
            // update calls setChecked, which also fires this listener; comparing with the service
            // state keeps those programmatic changes from being sent back as commands.
            if (on != PlayerServiceUtil.isRecording()) {
                PlayerServiceUtil.setRecording(on);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The one-second loop runs only while the screen is in the foreground.
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        PlayerServiceUtil.unBind(this);
        super.onDestroy();
    }

    /**
     * For example, HLS with genre Jazz and 128 kbps gives three lines; with bitrate 0, trim drops
     * the trailing newline left by the last entry.
     */
    private void update() {
        // Falls back to the station name when the stream reports no name, null or empty.
        String name = PlayerServiceUtil.getStreamName();
        ((TextView) findViewById(R.id.textStationName)).setText(TextUtils.isEmpty(name) ? PlayerServiceUtil.getStationName() : name);
        ((TextView) findViewById(R.id.textLiveTitle)).setText(PlayerServiceUtil.getMetadataLive().getTitle());
        String info = "";
        if (PlayerServiceUtil.getIsHls()) {
            info += "HLS-Stream\n";
        }
        if (PlayerServiceUtil.getMetadataGenre() != null) {
            info += PlayerServiceUtil.getMetadataGenre() + "\n";
        }
        if (PlayerServiceUtil.getMetadataHomepage() != null) {
            info += PlayerServiceUtil.getMetadataHomepage() + "\n";
        }
        if (PlayerServiceUtil.getMetadataBitrate() > 0) {
            info += PlayerServiceUtil.getMetadataBitrate() + " kbps";
        }
        ((TextView) findViewById(R.id.textStreamInfo)).setText(info.trim());
        ((TextView) findViewById(R.id.textBytes)).setText(Utils.getReadableBytes(PlayerServiceUtil.getTransferedBytes()));
        switchRecord.setChecked(PlayerServiceUtil.isRecording());
        // Recording can only be switched while something is playing.
        switchRecord.setEnabled(PlayerServiceUtil.isPlaying());
        PlayerServiceUtil.getStationIcon(findViewById(R.id.imageStation), null);
    }
}
