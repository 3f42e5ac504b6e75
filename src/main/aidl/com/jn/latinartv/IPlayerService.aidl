package com.jn.latinartv;

/** Control of the background PlayerService; a station travels as DataRadioStation JSON. */
interface IPlayerService {
    void Play(String stationJson);
    void Stop();
    boolean isPlaying();
    String getStationId();
    String getStationName();
    String getStationLogo();
    String getStreamName();
    String getMetadataTitle();
    boolean getIsHls();
    String getMetadataGenre();
    String getMetadataHomepage();
    long getTransferedBytes();
    int getMetadataBitrate();
    boolean isRecording();
    void setRecording(boolean on);
}
