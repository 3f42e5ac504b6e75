package com.jn.latinartv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background audio player. Skeleton for now: the binder does nothing.
 */
public class PlayerService extends Service {

    private final IPlayerService.Stub binder = new IPlayerService.Stub() {
        @Override
        public void Play(String stationJson) {
        }

        @Override
        public void Stop() {
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public String getStationId() {
            return null;
        }

        @Override
        public String getStationName() {
            return null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
