/*
 * Runs one ExoPlayer instance at a time inside a bound service and exposes it through the
 * IPlayerService binder as Play and Stop plus getters. play releases any previous player, resets
 * the metadata fields and builds an HLS or progressive source. That source's data sources are
 * wrapped in TeeDataSource, which adds loaded bytes to a shared counter and copies audio into the
 * recording stream when one is open. The player listener fills the stream name, genre, homepage,
 * bitrate and live title from ICY metadata, and stops playback on end or error. Playback,
 * recording and metadata changes are announced by package-local broadcasts: statusupdate for
 * state, metaupdate for metadata.
 */
package com.jn.latinartv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.network.SharedGson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Background audio player: plays one station with ExoPlayer (HLS for .m3u8 playlists), counts the
 * bytes it loads, reads the ICY headers and titles, records on demand and broadcasts
 * statusupdate / metaupdate.
 */
public class PlayerService extends Service {

    private static final String TAG = "PlayerService";

    private ExoPlayer player;
    private DataRadioStation station;
    private String streamName, liveTitle, genre, homepage;
    private int bitrate;
    private boolean hls;
    /**
     * Written by TeeDataSource on the loading thread and read through the binder, hence volatile;
     * play resets it to zero.
     */
    private volatile long bytes;
    /**
     * Null when not recording. Each TeeDataSource compares its captured stream against this field,
     * so replacing or clearing it stops older sources from writing.
     */
    private volatile OutputStream recording;

    /**
     * The getters return whatever the fields hold, so before the first play, or right after play
     * resets the metadata, they answer null or zero.
     */
    private final IPlayerService.Stub binder = new IPlayerService.Stub() {
        @Override
        public void Play(String stationJson) {
            // The station arrives as JSON and is decoded with the shared Gson instance before
            // play.
            play(SharedGson.getGson().fromJson(stationJson, DataRadioStation.class));
        }

        @Override
        public void Stop() {
            stop();
        }

        @Override
        public boolean isPlaying() {
            // Playing means a player exists: from play until stop, including while it buffers.
            return player != null;
        }

        @Override
        public String getStationId() {
            return station != null ? station.id : null;
        }

        @Override
        public String getStationName() {
            return station != null ? station.name : null;
        }

        @Override
        public String getStationLogo() {
            return station != null ? station.logo : null;
        }

        @Override
        public String getStreamName() {
            return streamName;
        }

        @Override
        public String getMetadataTitle() {
            return liveTitle;
        }

        @Override
        public boolean getIsHls() {
            return hls;
        }

        @Override
        public String getMetadataGenre() {
            return genre;
        }

        @Override
        public String getMetadataHomepage() {
            return homepage;
        }

        @Override
        public long getTransferedBytes() {
            return bytes;
        }

        @Override
        public int getMetadataBitrate() {
            return bitrate;
        }

        @Override
        public boolean isRecording() {
            return recording != null;
        }

        @Override
        public void setRecording(boolean on) {
            // The statusupdate after the switch lets listeners reread isRecording.
            record(on);
            send("com.jn.latinartv.statusupdate");
        }
    };

    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onTracksChanged(Tracks tracks) {
            // Scans every format of every track group for IcyHeaders, taken from the stream's ICY
            // response headers. Each header found overwrites the four fields and sends a
            // metaupdate.
            for (Tracks.Group group : tracks.getGroups()) {
                for (int i = 0; i < group.length; i++) {
                    Metadata metadata = group.getTrackFormat(i).metadata;
                    for (int j = 0; metadata != null && j < metadata.length(); j++) {
                        if (metadata.get(j) instanceof IcyHeaders) {
                            IcyHeaders icy = (IcyHeaders) metadata.get(j);
                            streamName = icy.name;
                            genre = icy.genre;
                            homepage = icy.url;
                            // The header gives bits per second, so dividing by 1000 gives kbit/s:
                            // 128000 becomes 128.
                            bitrate = icy.bitrate / 1000;
                            send("com.jn.latinartv.metaupdate");
                        }
                    }
                }
            }
        }

        @Override
        public void onMetadata(Metadata metadata) {
            // IcyInfo entries carry the in-stream title changes; each one replaces liveTitle.
            for (int i = 0; i < metadata.length(); i++) {
                if (metadata.get(i) instanceof IcyInfo) {
                    liveTitle = ((IcyInfo) metadata.get(i)).title;
                    send("com.jn.latinartv.metaupdate");
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // A stream that ends tears the player down in the same way as a user stop, so
            // isPlaying turns false and a statusupdate goes out.
            if (state == Player.STATE_ENDED) {
                stop();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.e(TAG, "playback failed: " + error);
            stop();
        }
    };

    /** Where recordings go: one file per recording, named after the station and the time. */
    public static File recordingsDir(Context context) {
        // Lives under the app's private files directory; record creates the directory when needed.
        return new File(context.getFilesDir(), "recordings");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Closes any open recording and releases the player before the service goes away.
        stop();
        super.onDestroy();
    }

    private void play(DataRadioStation newStation) {
        // The previous player is released first so only one exists, and the old station's metadata
        // is cleared so the getters do not report it for the new station.
        release();
        station = newStation;
        streamName = liveTitle = genre = homepage = null;
        bitrate = 0;
        bytes = 0;
        String path = Uri.parse(station.url).getPath();
        hls = path != null && path.endsWith(".m3u8");
        DataSource.Factory upstream = new DefaultDataSource.Factory(this);
        // Every data source the media source opens is wrapped, so counting and recording see each
        // byte loaded, including each HLS segment.
        DataSource.Factory factory = () -> new TeeDataSource(upstream.createDataSource());
        MediaItem item = MediaItem.fromUri(station.url);
        MediaSource source = hls ? new HlsMediaSource.Factory(factory).createMediaSource(item)
                : new ProgressiveMediaSource.Factory(factory).createMediaSource(item);
        player = new ExoPlayer.Builder(this).build();
        player.addListener(listener);
        player.setMediaSource(source);
        // With playWhenReady set before prepare, playback starts as soon as enough audio is
        // buffered.
        player.setPlayWhenReady(true);
        player.prepare();
        send("com.jn.latinartv.statusupdate");
    }

    private void stop() {
        // The recording is closed first, then the player is released; the broadcast lets screens
        // see isPlaying turn false.
        record(false);
        release();
        send("com.jn.latinartv.statusupdate");
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * On: opens a new file and reloads the stream, so the file gets it from its first byte (a
     * stream's header, e.g. of a WAV, comes only there). Off: closes the file.
     */
    private void record(boolean on) {
        // The field is cleared before the old stream is closed, so a TeeDataSource that checks out
        // == recording stops writing to the stream being closed.
        OutputStream old = recording;
        recording = null;
        try {
            if (old != null) {
                old.close();
            }
            // Starting a recording needs a player; without one, the call only closes any open
            // file.
            if (on && player != null) {
                File dir = recordingsDir(this);
                dir.mkdirs();
                String time = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(new Date());
                // Characters that common file systems forbid in names become underscores. For
                // example, "Rock: 24/7" becomes "Rock_ 24_7", followed by a space and the time
                // stamp.
                String name = station.name.replaceAll("[\\\\/:*?\"<>|]", "_") + " " + time;
                recording = new FileOutputStream(new File(dir, name));
                // Stopping and preparing again reopens the media source, so new TeeDataSources
                // open while recording is set and capture the stream from its start.
                player.stop();
                player.prepare();
            }
        } catch (IOException e) {
            Log.e(TAG, "recording: " + e);
        }
    }

    private void send(String action) {
        // Restricting the broadcast to this package keeps it away from other apps.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    /**
     * Counts the bytes it loads; when opened while recording, it also writes the stream into the
     * recording, leaving out the ICY metadata blocks (icy-metaint) woven into the audio.
     */
    private class TeeDataSource implements DataSource {
        private final DataSource upstream;
        private OutputStream out;
        /**
         * metaInt is the icy-metaint interval in audio bytes, 0 when the server interleaves no
         * metadata. untilMeta counts the audio bytes left before the next block. metaLeft is the
         * number of block bytes still to skip, and is -1 while the block's length byte is still
         * due.
         */
        private int metaInt, untilMeta, metaLeft = -1;

        TeeDataSource(DataSource upstream) {
            this.upstream = upstream;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            upstream.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            long length = upstream.open(dataSpec);
            List<String> interval = upstream.getResponseHeaders().get("icy-metaint");
            // Read on each open, because every connection can send its own header; a missing
            // header means plain audio.
            untilMeta = metaInt = interval != null ? Integer.parseInt(interval.get(0).trim()) : 0;
            // The recording is captured only at open. A source opened before recording started
            // keeps out null and records nothing, which is why record reloads the stream.
            out = recording;
            return length;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int n = upstream.read(buffer, offset, length);
            if (n > 0) {
                bytes += n;
                // Writes only while the captured stream is still the current recording, so a
                // closed or replaced recording is left alone.
                if (out != null && out == recording) {
                    save(buffer, offset, offset + n);
                }
            }
            return n;
        }

        /**
         * Walks [i, end) through the ICY layout: metaInt audio bytes, one length byte, then length
         * times 16 metadata bytes, repeated. With metaInt 8000, 8000 bytes are written; a length
         * byte of 2 then means 32 bytes are skipped, after which untilMeta is 8000 again. The
         * state lasts across reads, so a block split between buffers continues where it stopped.
         */
        private void save(byte[] buffer, int i, int end) {
            try {
                while (i < end) {
                    if (metaInt == 0 || untilMeta > 0) {
                        int n = metaInt == 0 ? end - i : Math.min(untilMeta, end - i);
                        out.write(buffer, i, n);
                        i += n;
                        untilMeta -= n;
                    } else if (metaLeft < 0) {
                        // The length byte is read as unsigned. A value of 0 means an empty block,
                        // which the check below ends at once.
                        metaLeft = (buffer[i++] & 0xff) * 16;
                    } else {
                        int n = Math.min(metaLeft, end - i);
                        i += n;
                        metaLeft -= n;
                    }
                    // Once a block is fully skipped, or was empty, the next run of audio begins.
                    if (metaInt > 0 && metaLeft == 0) {
                        metaLeft = -1;
                        untilMeta = metaInt;
                    }
                }
            } catch (IOException e) {
                // A failed write stops recording for this source only; the file stays the current
                // recording.
                out = null;
            }
        }

        @Override
        public Uri getUri() {
            return upstream.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return upstream.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            upstream.close();
        }
    }
}
