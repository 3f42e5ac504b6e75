// Stand-in for ExoPlayer's RTMP extension (extension-rtmp), which is not served here: opening a
// stream fails with an IOException.
package com.google.android.exoplayer2.ext.rtmp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class RtmpDataSource extends BaseDataSource {

    public RtmpDataSource() {
        super(/* isNetwork= */ true);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        throw new IOException("RTMP is not available");
    }

    /**
     * Always reports end of input, unlike the extension's RtmpDataSource, which reads the bytes
     * from its RTMP connection.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) {
        return C.RESULT_END_OF_INPUT;
    }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public void close() {
    }

    public static final class Factory implements DataSource.Factory {
        @Override
        public RtmpDataSource createDataSource() {
            return new RtmpDataSource();
        }
    }
}
