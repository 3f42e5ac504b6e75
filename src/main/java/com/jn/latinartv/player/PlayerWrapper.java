package com.jn.latinartv.player;

/**
 * Player helpers; for now only the listener type ExoPlayerActivity declares.
 */
public class PlayerWrapper {

    /**
     * Listener of player state changes.
     */
    public interface PlayListener {
    }
}
