package com.belrivio.pp.player;

/**
 * Backend for every other decoder setting, including "native" and an exhausted DecoderChooser.
 */
public class SwBackend extends MediaPlayerBackend {

    /**
     * Adds nothing; all behaviour comes from MediaPlayerBackend.
     */
    public SwBackend(PlaybackController controller) {
        super(controller);
    }
}
