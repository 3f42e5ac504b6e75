/*
 * Plays stations through a real PlayerService, created in the test JVM and bound to the
 * application, while the stub API server supplies station lists and streams. Each test opens a
 * country's station list of one type, taps a row and uses TestSupport.waitFor until the service or
 * the screens reach the expected state. PacedAudioTrack keeps the audio output from consuming the
 * stream instantly, so buffering, byte counts and recording unfold over fake time. setUp and
 * tearDown shut down the static PlayerServiceUtil binding and reset CountClick.loading, because
 * both outlive a single test.
 */
package com.jn.latinartv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jn.latinartv.activities.ActivityPlayerInfo;
import com.jn.latinartv.activities.ActivityStations;
import com.jn.latinartv.activities.ExoPlayerActivity;
import com.jn.latinartv.activities.HtmlPlayerActivity;
import com.jn.latinartv.activities.RecordsActivity;
import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.network.SharedGson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Playback from a station list through PlayerServiceUtil and PlayerService, against the stub server's stream. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.PacedAudioTrack.class)
public class PlaybackTest {

    /** Plays no faster than the fake clock (the stock shadow plays everything at once). */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;
        /**
         * Uptime in milliseconds at the last play; the paced head position counts from here.
         */
        private long playedAt;

        @Implementation
        @Override
        protected void play() {
            super.play();
            playedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            // Frames the clock allows since play. For example, 500 ms at 44100 Hz gives 22050.
            long frames = (SystemClock.uptimeMillis() - playedAt) * track.getSampleRate() / 1000;
            // Never reports more than the stock shadow counts as written, so the head cannot run
            // ahead of the data.
            return (int) Math.min(super.getPlaybackHeadPosition(), frames);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> service;

    @Before
    public void setUp() {
        TestSupport.server();
        // screens of earlier tests left the binding to their own application
        PlayerServiceUtil.shutdownService();
        // The service is only created, not started. The next call answers any bindService for
        // PlayerService with this instance's binder, so PlayerServiceUtil talks to it in-process.
        service = Robolectric.buildService(PlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        PlayerServiceUtil.shutdownService();
        service.destroy();
        // The flag is static, so it is cleared here to keep one test's ad state out of the next.
        CountClick.loading = false;
    }

    private ActivityStations stations(String type) {
        // Opens the stations screen for country ar and the given type, and passes its list through
        // BrowseTest.shown before returning.
        ActivityStations activity = BrowseTest.stationsOf("ar", type);
        BrowseTest.shown(list(activity));
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.listView);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity activity) {
        // Waits for a started intent, then takes it off the queue, so the next call sees the
        // following start.
        assertTrue(TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tappingAnAudioStationPlaysItInTheMiniPlayer() throws InterruptedException {
        ActivityStations activity = stations("audio");
        list(activity).getChildAt(0).performClick();
        assertTrue(TestSupport.waitFor(() -> text(activity, R.id.textViewLiveInfo).equals("Radio Pampa - Tema 1")));
        assertTrue(PlayerServiceUtil.isPlaying());
        assertEquals("Radio Pampa", text(activity, R.id.detail_station_name_value));
        // the buffer fills at once; more is loaded only once playback (on the fake clock, run
        // faster here) has used some of it
        String bytes = text(activity, R.id.textViewTransferredBytes);
        // Runs up to 200 rounds of 200 ms on the looper clock, about 40 s of fake time. Each round
        // adds a short real sleep so the network thread can read.
        for (int i = 0; i < 200 && text(activity, R.id.textViewTransferredBytes).equals(bytes); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertNotEquals(bytes, text(activity, R.id.textViewTransferredBytes));
    }

    @Test
    public void miniPlayerButtonStopsAndReplaysTheLastStation() {
        ActivityStations activity = stations("audio");
        list(activity).getChildAt(0).performClick();
        assertTrue(TestSupport.waitFor(PlayerServiceUtil::isPlaying));
        activity.findViewById(R.id.buttonPause).performClick();
        // Checked at once, without waiting, so the pause is expected to take effect before the
        // click returns. The second click replays, and the id shows it is the same station.
        assertFalse(PlayerServiceUtil.isPlaying());
        activity.findViewById(R.id.buttonPause).performClick();
        assertTrue(TestSupport.waitFor(PlayerServiceUtil::isPlaying));
        assertEquals("1001", PlayerServiceUtil.getStationId());
    }

    @Test
    public void otherTypesOpenTheirPlayers() {
        // Both types open ExoPlayerActivity, which receives the station as JSON in the station_id
        // extra.
        for (String type : new String[]{"exo", "dash"}) {
            ActivityStations activity = stations(type);
            list(activity).getChildAt(0).performClick();
            Intent intent = started(activity);
            assertEquals(ExoPlayerActivity.class.getName(), intent.getComponent().getClassName());
            DataRadioStation station = SharedGson.getGson().fromJson(intent.getStringExtra("station_id"), DataRadioStation.class);
            assertEquals(type, station.type);
            // the player loads a loopback address, not the station's own
            station.url = TestSupport.server().baseUrl() + "none";
            // Built from the activity's own intent helper with the changed station, not from the
            // started intent, so the loopback URL is used.
            Activity player = Robolectric.buildActivity(ExoPlayerActivity.class, ExoPlayerActivity.getIntent(app, station)).setup().get();
            assertEquals(station.name, text(player, R.id.nametv));
        }
        // The html type opens HtmlPlayerActivity, whose web view loads the page address from the
        // stub data.
        ActivityStations activity = stations("html");
        list(activity).getChildAt(0).performClick();
        Intent intent = started(activity);
        assertEquals(HtmlPlayerActivity.class.getName(), intent.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(HtmlPlayerActivity.class, intent).setup().get();
        assertEquals("https://tv.example/webtvpalermo/player",
                shadowOf((WebView) player.findViewById(R.id.webviewplayer)).getLastLoadedUrl());
    }

    @Test
    public void shareHandsTheStreamUrlToAChooser() {
        ActivityStations activity = stations("audio");
        // Clicks the share button inside the first row, not the row itself.
        list(activity).getChildAt(0).findViewById(R.id.buttonShare).performClick();
        Intent chooser = started(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        // The chooser wraps a VIEW intent for audio whose data is the stub server's stream URL for
        // station 1001.
        assertEquals(TestSupport.server().streamUrl() + "stream/1001", view.getDataString());
    }

    @Test
    public void recordingIsListedAndPlays() throws IOException {
        ActivityStations activity = stations("audio");
        list(activity).getChildAt(0).performClick();
        assertTrue(TestSupport.waitFor(PlayerServiceUtil::isPlaying));
        // Clicking the mini player opens the player info screen, which is built here from the
        // started intent.
        activity.findViewById(R.id.RelativeLayout1).performClick();
        Activity info = Robolectric.buildActivity(ActivityPlayerInfo.class, started(activity)).setup().get();
        SwitchCompat record = info.findViewById(R.id.switchRecord);
        // Switching recording on is expected to create exactly one file at once. The test then
        // waits until more than 64000 bytes have been written.
        assertTrue(TestSupport.waitFor(record::isEnabled));
        record.performClick();
        File[] files = PlayerService.recordingsDir(app).listFiles();
        assertEquals(1, files.length);
        assertTrue(TestSupport.waitFor(() -> files[0].length() > 64000));
        record.performClick();
        assertFalse(PlayerServiceUtil.isRecording());
        // from the stream's first byte (the WAV header), without the ICY metadata blocks
        String data = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(data.startsWith("RIFF") && !data.contains("StreamTitle"));

        shadowOf(activity).clickMenuItem(R.id.nav_item_records);
        Activity records = Robolectric.buildActivity(RecordsActivity.class, started(activity)).setup().get();
        ListView list = records.findViewById(R.id.listRecords);
        assertEquals(1, list.getAdapter().getCount());
        // The row text comes from a view the adapter builds for position 0. It must equal the file
        // name, which starts with the station name and a space.
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.textViewTop);
        assertEquals(files[0].getName(), name.getText().toString());
        assertTrue(name.getText().toString().startsWith("Radio Pampa "));
        shadowOf(list).performItemClick(0);
        // Plays the recording: the service is expected to read the whole file, and the file's name
        // replaces the station name.
        assertTrue(TestSupport.waitFor(() -> PlayerServiceUtil.getTransferedBytes() == files[0].length()));
        assertEquals(files[0].getName(), PlayerServiceUtil.getStationName());
        // Advances the looper clock past one more second and checks that playback of the finished
        // file is still running.
        long later = SystemClock.uptimeMillis() + 1000;
        TestSupport.waitFor(() -> SystemClock.uptimeMillis() > later);
        assertTrue(PlayerServiceUtil.isPlaying());
    }

    @Test
    public void everyFifteenthPlayGoesThroughTheAdAndStillPlays() {
        // Seeds the ad counter preference with 15, so the first tap both plays and leaves
        // CountClick.loading set.
        app.getSharedPreferences("admobPreference", Context.MODE_PRIVATE).edit().putInt("trigger", 15).commit();
        ActivityStations activity = stations("audio");
        list(activity).getChildAt(0).performClick();
        // the fifteenth count raises the ad for the next play
        assertTrue(TestSupport.waitFor(() -> CountClick.loading && PlayerServiceUtil.isPlaying()));
        // The next tap goes through the ad: the flag is cleared and playback stops at once, then
        // resumes on its own.
        list(activity).getChildAt(0).performClick();
        assertFalse(CountClick.loading);
        assertFalse(PlayerServiceUtil.isPlaying());
        assertTrue(TestSupport.waitFor(PlayerServiceUtil::isPlaying));
    }

    @Test
    public void aStreamThatFailsStopsAndTellsTheScreens() throws IOException {
        // A file with no audio in it, played through a file URI.
        File broken = new File(app.getCacheDir(), "broken");
        Files.write(broken.toPath(), "no audio".getBytes(StandardCharsets.ISO_8859_1));
        DataRadioStation station = new DataRadioStation();
        station.name = "Rota";
        station.url = Uri.fromFile(broken).toString();
        // nothing bound yet: defaults, and the play waits for the connection
        PlayerServiceUtil.stop();
        assertEquals(null, PlayerServiceUtil.getMetadataLive().getTitle());
        PlayerServiceUtil.play(station, app);
        // The station name is expected to be set even though playback fails and ends.
        assertTrue(TestSupport.waitFor(() -> "Rota".equals(PlayerServiceUtil.getStationName()) && !PlayerServiceUtil.isPlaying()));
        // Exactly two status update broadcasts are expected over the whole test.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("com.jn.latinartv.statusupdate")).count());
    }
}
