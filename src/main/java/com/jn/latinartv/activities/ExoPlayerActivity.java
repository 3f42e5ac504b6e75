/*
 * Plays one station's video stream full screen with ExoPlayer, taking the station as a JSON
 * DataRadioStation extra built by getIntent. onCreate stops the app's player service, prepares a
 * bandwidth meter and data source factory, and inflates the layout. The player itself is built in
 * initializePlayer on every onResume and released in onPause. onStop and onDestroy also release it
 * on API levels above 23. The station's type string chooses HLS, RTMP, DASH or plain progressive
 * loading.
 */
package com.jn.latinartv.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSource;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.network.SharedGson;
import com.jn.latinartv.player.PlayerView;
import com.jn.latinartv.player.PlayerWrapper;

public class ExoPlayerActivity extends Activity{
	
	private static final String STATION_ID = "station_id";
	private static final String TAG = "ExoPlayerActivity";

	private DataRadioStation video;
	private TextView nameTv;

	private PlayerView customExoPlayerView;
	private Handler mainHandler;
	private ExoPlayer player;
	private DefaultTrackSelector trackSelector;
	private DefaultExtractorsFactory extractorsFactory;
	private BandwidthMeter bandwidthMeter;
	private DataSource.Factory mediaDataSourceFactory;

	private Timeline.Window window;

	private MediaSource mediaSource;
	private SharedPreferences sharedPref;
	private FirebaseAnalytics mFirebaseAnalytics;
	private MediaItem mediaItem;

	private boolean shouldAutoPlay;
	private PlayerWrapper.PlayListener stateListener;
	private int playerWindow;
	private long playerPosition;

	/**
	 * Static and taking arguments, so it overloads rather than hides Activity.getIntent(); the
	 * no-argument call in onCreate still returns the launching intent.
	 */
	public static Intent getIntent(Context context, DataRadioStation dataRadioStation) {
		Intent intent = new Intent(context, ExoPlayerActivity.class);
		intent.putExtra(STATION_ID, SharedGson.getGson().toJson(dataRadioStation));
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		String stringVideo = getIntent().getStringExtra(STATION_ID);

		// Needs the STATION_ID extra; with none, video is null and initializePlayer fails on
		// video.name.
		video = SharedGson.getGson().fromJson(stringVideo, DataRadioStation.class);

		// remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Set default if it is the first execution time
		if (sharedPref == null) {
			PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
			sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		}

		setTheme(Utils.getThemeResId(this));

		// Halts playback in the bound service before this activity plays its own stream; the
		// binding is released in onDestroy.
		PlayerServiceUtil.bind(this);

		// stop player
		PlayerServiceUtil.stop();

		// Passed to setPlayWhenReady in initializePlayer, so the stream starts as soon as it has
		// buffered; releasePlayer may overwrite it with the player's last value.
		shouldAutoPlay = true;

		bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();

		// DefaultBandwidthMeter implements TransferListener, so bytes fetched through this factory
		// feed the same meter handed to the player builder.
		mediaDataSourceFactory = new DefaultDataSource.Factory(this)
				.setTransferListener((TransferListener) bandwidthMeter);

		mainHandler = new Handler();

		// Reused scratch object that releasePlayer fills to check whether the current item is
		// seekable.
		window = new Timeline.Window();

		// The requestWindowFeature call above must run before setContentView, or the platform
		// throws.
		setContentView(R.layout.activity_video_player);

	}

	/**
	 * Called from onResume, so a fresh player is built each time the activity returns; onPause has
	 * released the previous one by then.
	 */
	public void initializePlayer() {

		customExoPlayerView = findViewById(R.id.player_view);

		customExoPlayerView.setStationName(video.name);

		customExoPlayerView.requestFocus();

		nameTv = findViewById(R.id.nametv);
		nameTv.setText(video.name);

		Log.v(TAG,"Oncreate2:"+ video.name);

		AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
		trackSelector = new DefaultTrackSelector(this, videoTrackSelectionFactory);

		player = new ExoPlayer.Builder(this)
				.setTrackSelector(trackSelector)
				.setLoadControl(new DefaultLoadControl())
				.setBandwidthMeter(bandwidthMeter)
				.build();
		customExoPlayerView.setPlayer(player);
		player.setPlayWhenReady(shouldAutoPlay);

		mediaItem = MediaItem.fromUri(Uri.parse(video.url));

		// Every branch wraps the same MediaItem. Type "exo" uses HLS, "rtmp" reads progressively
		// through an RTMP data source, "dash" uses DASH, and any other value, null included, falls
		// to progressive loading over the default data source. Each policy allows at least 6
		// retries of a failing load before an error is raised.
		if ("exo".equals(video.type)) {

			HlsMediaSource hlsMediaSource = new HlsMediaSource
					.Factory(mediaDataSourceFactory)
					.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(6))
					.createMediaSource(mediaItem);
			player.setMediaSource(hlsMediaSource);
			player.prepare();
		} else if ("rtmp".equals(video.type)) {
			RtmpDataSource.Factory rtmpDataSourceFactory = new RtmpDataSource.Factory();
			// The RTMP branch keeps an existing extractors factory, while the final branch always
			// replaces it.
			if (extractorsFactory == null) {
				extractorsFactory = new DefaultExtractorsFactory();
			}
			mediaSource = new ProgressiveMediaSource.Factory(rtmpDataSourceFactory, extractorsFactory)
					.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(6))
					.createMediaSource(mediaItem);
			player.setMediaSource(mediaSource);
			player.prepare();
		} else if ("dash".equals(video.type)) {
			DashMediaSource dashMediaSource = new DashMediaSource
					.Factory(mediaDataSourceFactory)
					.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(6))
					.createMediaSource(mediaItem);
			player.setMediaSource(dashMediaSource);
			player.prepare();
		} else {
			extractorsFactory = new DefaultExtractorsFactory();
			mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory, extractorsFactory)
					.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(6))
					.createMediaSource(mediaItem);
			player.setMediaSource(mediaSource);
			player.prepare();
		}

		// Logs player events to logcat, with track details taken from trackSelector.
		player.addAnalyticsListener(new EventLogger(trackSelector));

	}

	/**
	 * Keeps playWhenReady in shouldAutoPlay for the next initializePlayer. playerPosition stays
	 * C.TIME_UNSET unless the current window is seekable.
	 */
	private void releasePlayer() {
		if (player != null) {
			shouldAutoPlay = player.getPlayWhenReady();
			playerWindow = player.getCurrentMediaItemIndex();
			playerPosition = C.TIME_UNSET;
			Timeline timeline = player.getCurrentTimeline();
			if (timeline != null && timeline.getWindow(playerWindow, window).isSeekable) {
				playerPosition = player.getCurrentPosition();
			}
			player.release();
			player = null;
			trackSelector = null;
		}
	}


	@Override
	public void onStop() {
		super.onStop();
		// Release at stop applies only on API 24 and above. onPause has already nulled the player,
		// so after a normal pause there is nothing left to release here.
		if (Util.SDK_INT > Build.VERSION_CODES.M) {
			releasePlayer();
		}
	}

		@Override
	public void onPause() {
		super.onPause();

			// Releases without recording state, so shouldAutoPlay keeps its earlier value when
			// onResume rebuilds the player.
			if (player != null) {
				player.release();
				player = null;
				trackSelector = null;
			}
	}

	@Override
	public void onResume() {
		super.onResume();

		initializePlayer();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same SDK gate as onStop; unBind pairs with the bind in onCreate.
		if (Util.SDK_INT > Build.VERSION_CODES.M) {
			releasePlayer();
		}
		PlayerServiceUtil.unBind(this);
	}

}
