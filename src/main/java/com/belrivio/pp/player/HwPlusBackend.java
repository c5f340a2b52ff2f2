package com.belrivio.pp.player;

import android.graphics.Bitmap;
import android.util.Rational;
import android.view.SurfaceView;

import com.belrivio.pp.channels.Channel;

/**
 * Backend for the "hw_plus" decoder setting.
 */
public class HwPlusBackend extends PlayerBase {

    public HwPlusBackend(PlaybackController controller) {
        super(controller);
    }

    @Override
    public Bitmap captureFrame() {
        return null; // gap: [play]
    }

    @Override
    public boolean isAvailable() {
        return false; // gap: [play]
    }

    @Override
    public boolean isIdle() {
        return true; // gap: [play]
    }

    @Override
    public boolean isPlaying() {
        return false; // gap: [play]
    }

    @Override
    public void setVolume(float volume, boolean immediate) {
        // gap: [play]
    }

    @Override
    protected void applyLayout(int msg1, int msg2, int msg3, int msg4, int msg5, int msg6) {
        // gap: [play]
    }

    @Override
    public void attachSurface(SurfaceView view) {
        surfaceView = view;
        surfaceHolder = view != null ? view.getHolder() : null;
    }

    @Override
    public void startStream(String url1, String url2, int source, int extra) {
        // gap: [play]
    }

    @Override
    protected void setAudioEnabled(boolean enabled) {
        // gap: [play]
    }

    @Override
    protected void setFrameRate(float frameRate, boolean syncDisplayRate) {
        // gap: [play]
    }

    @Override
    public void setAspect(int aspect) {
        // gap: [play]
    }

    @Override
    public void playSource(Channel channel) {
        // gap: [play]
    }

    @Override
    public void stop() {
        // gap: [play]
    }

    @Override
    public void seek(int seekAmount) {
        // gap: [play]
    }

    @Override
    public void setPaused(boolean pause) {
        // gap: [play]
    }

    @Override
    public void setBufferSize(int bufferSize) {
        // gap: [play]
    }

    @Override
    public long getDuration() {
        return -1; // gap: [play]
    }

    @Override
    public long getPosition() {
        return 0; // gap: [play]
    }

    @Override
    public boolean isLive() {
        return false; // gap: [play]
    }

    @Override
    public float getBitrate() {
        return -1; // gap: [play]
    }

    @Override
    protected String getCurrentUrl() {
        return null; // gap: [play]
    }

    @Override
    public int getVideoFormat() {
        return -1; // gap: [play]
    }

    @Override
    public Rational getAspectRatio() {
        return null; // gap: [play]
    }
}
