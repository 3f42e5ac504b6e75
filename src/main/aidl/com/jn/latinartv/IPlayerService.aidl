package com.jn.latinartv;

/** Control of the background PlayerService; a station travels as DataRadioStation JSON. */
interface IPlayerService {
    void Play(String stationJson);
    void Stop();
    boolean isPlaying();
    String getStationId();
    String getStationName();
}
