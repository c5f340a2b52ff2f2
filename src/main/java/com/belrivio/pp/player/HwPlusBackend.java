package com.belrivio.pp.player;

/**
 * Backend for the "hw_plus" decoder setting.
 */
public class HwPlusBackend extends MediaPlayerBackend {

    /**
     * Adds nothing to MediaPlayerBackend beyond its constructor.
     */
    public HwPlusBackend(PlaybackController controller) {
        super(controller);
    }
}
