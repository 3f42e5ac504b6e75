/*
 * Shows a compact player bar for the current or most recent station, with play/pause, live title,
 * extra stream details and a transferred-byte count. onCreateView binds the player service and
 * registers a receiver whose three broadcast actions all lead to UpdateOutput. onActivityCreated
 * finds the views, fills name and icon from the first history entry, and starts a thread that
 * repeats UpdateOutput every second. UpdateOutput reads all playback state from
 * PlayerServiceUtil's static getters and only writes to the views; onDestroy stops the thread,
 * unbinds and unregisters.
 */
package com.jn.latinartv.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jn.latinartv.LatinaRtvApp;
import com.jn.latinartv.LoadStationId;
import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.activities.ActivityPlayerInfo;
import com.jn.latinartv.data.DataRadioStation;

public class FragmentMiniPlayer extends Fragment {

    ImageButton buttonPause;
    private Thread refreshThread;
    private TextView textViewTransferredbytes;
    private RelativeLayout layoutPlaying;
    private TextView textViewLiveInfo;
    private TextView textViewExtraInfo;
    TextView aTextViewName;
    private ImageView imageViewIcon;
    private LoadStationId stationLoader;
    private ProgressBar stationProgress;
    DataRadioStation stat;
    /**
     * Kept in a field so the same registered instance can be unregistered later.
     */
    private BroadcastReceiver updateUIReciver;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_mini_player, container, false);

        // Paired with the unBind call in onDestroy.
        PlayerServiceUtil.bind(getContext());

        IntentFilter filters = new IntentFilter();
        filters.addAction("com.jn.latinartv.timerupdate");
        filters.addAction("com.jn.latinartv.statusupdate");
        filters.addAction("com.jn.latinartv.metaupdate");
        // A receiver from an earlier view of this fragment is let go first.
        if (updateUIReciver != null) getContext().unregisterReceiver(updateUIReciver);
        // Action and extras are ignored: a timer, status or metadata broadcast each redraws
        // everything from the service's current state.
        updateUIReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UpdateOutput();
            }
        };

        getContext().registerReceiver(updateUIReciver, filters);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run first, since SetInfoFromHistory and UpdateOutput write to the view fields it
        // fills.
        InitControls();
        // With false, only name and icon come from history; the UpdateOutput call after it
        // overwrites them whenever the service already reports a station name.
        SetInfoFromHistory(false);
        UpdateOutput();

        // Refreshes the UI every 1000 ms on the UI thread. Interrupting the thread in onDestroy
        // ends the loop, either at the loop check or through the InterruptedException thrown from
        // sleep. A loop from an earlier view of this fragment is stopped first.
        if (refreshThread != null) refreshThread.interrupt();
        refreshThread = new Thread() {

            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        // Views may only be touched on the UI thread, so each tick posts
                        // UpdateOutput there rather than calling it from this background thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UpdateOutput();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };

        refreshThread.start();
    }

    /**
     * Views are looked up through the host activity, not the fragment's root view, so they are
     * found only once that view is attached, which holds by onActivityCreated.
     */
    private void InitControls() {
        aTextViewName = getActivity().findViewById(R.id.detail_station_name_value);
        textViewLiveInfo = getActivity().findViewById(R.id.textViewLiveInfo);
        textViewExtraInfo = getActivity().findViewById(R.id.textViewExtraStreamInfo);
        textViewTransferredbytes = getActivity().findViewById(R.id.textViewTransferredBytes);
        layoutPlaying = getActivity().findViewById(R.id.RelativeLayout1);
        imageViewIcon = getActivity().findViewById(R.id.playerRadioImage);
        stationProgress = getActivity().findViewById(R.id.progressMini);
        buttonPause = getActivity().findViewById(R.id.buttonPause);

        if (buttonPause != null) {
            buttonPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is switched at once; the next broadcast or one-second tick redraws
                    // it from isPlaying() anyway. Resuming uses the first history entry, through
                    // SetInfoFromHistory(true), not the service's station.
                    if (PlayerServiceUtil.isPlaying()) {
                        buttonPause.setImageResource(R.drawable.ic_play_circle);
                        if (PlayerServiceUtil.isPlaying()) PlayerServiceUtil.stop();
                    } else {
                        buttonPause.setImageResource(R.drawable.ic_pause_circle);
                        SetInfoFromHistory(true);
                    }
                }
            });
        }


        // Open information activity
        View.OnClickListener openInfoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), ActivityPlayerInfo.class);

                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_up_in,
                        R.anim.push_up_out);
            }
        };

        // Tapping anywhere on the bar opens ActivityPlayerInfo with the push-up animation pair.
        layoutPlaying.setOnClickListener(openInfoListener);
    }

    /**
     * Uses entry 0 of the history list; with an empty list nothing happens. true hands that
     * station to a new LoadStationId with the mini progress bar, false only shows its name and
     * logo.
     */
    private void SetInfoFromHistory(boolean isPlaying) {
        DataRadioStation[] items = ((LatinaRtvApp) getActivity().getApplication()).getHistoryAudioManager().getList();
        if (items.length > 0) {
            DataRadioStation lastStation = items[0];
            if (isPlaying) {
                stationLoader = new LoadStationId(getActivity(), lastStation, stationProgress, false, null);
            } else {
                aTextViewName.setText(lastStation.name);
                PlayerServiceUtil.getStationIcon(imageViewIcon, lastStation.logo);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
        super.onDestroy();

        PlayerServiceUtil.unBind(getContext());

        // Cleared after unregistering so the receiver is not unregistered twice.
        if (updateUIReciver != null) {
            getContext().unregisterReceiver(updateUIReciver);
            updateUIReciver = null;
        }
    }

    private void UpdateOutput() {
        // getView() is null once the view is destroyed, so late ticks or broadcasts do nothing;
        // with no station name from the service, the history values stay.
        if (getView() != null) {
            if (PlayerServiceUtil.getStationName() != null) {

                buttonPause = getActivity().findViewById(R.id.buttonPause);
                if (PlayerServiceUtil.isPlaying()) {
                    buttonPause.setImageResource(R.drawable.ic_pause_circle);
                } else {
                    buttonPause.setImageResource(R.drawable.ic_play_circle);
                }

                if (aTextViewName != null) {
                    String sn = PlayerServiceUtil.getStationName();
                    String name = PlayerServiceUtil.getStreamName();

                    // Stream name wins over station name; e.g. an empty stream name with station
                    // "Radio X" shows "Radio X".
                    if (!TextUtils.isEmpty(name)) {
                        aTextViewName.setText(name);
                    } else {
                        aTextViewName.setText(sn);
                    }
                }


                String info = PlayerServiceUtil.getMetadataLive().getTitle();

                // With a live title the name moves to the bottom to leave room; without one the
                // title view is removed and the name centred vertically.
                if (!TextUtils.isEmpty(info)) {
                    textViewLiveInfo.setVisibility(View.VISIBLE);
                    textViewLiveInfo.setText(info);
                    aTextViewName.setGravity(Gravity.BOTTOM);
                } else {
                    textViewLiveInfo.setVisibility(View.GONE);
                    aTextViewName.setGravity(Gravity.CENTER_VERTICAL);
                }


                // Parts are joined by newlines; e.g. an HLS stream with genre "Jazz" and no
                // homepage gives "HLS-Stream\nJazz\n".
                String tmp = "";
                if (PlayerServiceUtil.getIsHls()) {
                    tmp += "HLS-Stream\n";
                }
                if (PlayerServiceUtil.getMetadataGenre() != null) {
                    tmp += PlayerServiceUtil.getMetadataGenre() + "\n";
                }
                if (PlayerServiceUtil.getMetadataHomepage() != null) {
                    tmp += PlayerServiceUtil.getMetadataHomepage();
                }
                textViewExtraInfo.setText(tmp);

                tmp = Utils.getReadableBytes(PlayerServiceUtil.getTransferedBytes());
                // E.g. a bitrate of 128 appends " (128 kbps)"; zero or less adds nothing.
                if (PlayerServiceUtil.getMetadataBitrate() > 0) {
                    tmp += " (" + PlayerServiceUtil.getMetadataBitrate() + " kbps)";
                }

                // When neither playing nor recording, the text is left unchanged, so the last
                // count stays visible.
                if (PlayerServiceUtil.isPlaying() || PlayerServiceUtil.isRecording()) {
                    textViewTransferredbytes.setText(tmp);
                }

                PlayerServiceUtil.getStationIcon(imageViewIcon, null);
            }
        }
    }
}
