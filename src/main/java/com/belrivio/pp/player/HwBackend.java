package com.belrivio.pp.player;

/**
 * Backend for the "hw" and "sw" decoder settings, which differ only in setHwEnabled. Its gain
 * amplifies volumes above 1.
 */
public class HwBackend extends MediaPlayerBackend {

    public HwBackend(PlaybackController controller) {
        super(controller);
    }

    /**
     * MediaPlayer chooses between hardware and software decoding itself.
     */
    public void setHwEnabled(boolean enabled) {
    }

    /**
     * Stores the gain before applyGain, which reads the inherited field.
     */
    public void setGain(float gain) {
        this.gain = gain;
        applyGain();
    }
}
