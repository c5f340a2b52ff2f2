package com.belrivio.pp.widget;

/**
 * Scrolling of a text that does not fit: it stands still for startMs, moves to its end, stays
 * there for pauseMs and starts again.
 */
public class Marquee {
    private boolean enabled = false;
    private int startMs = 0;
    private int pauseMs = 0;
    /** Time the text was first seen not fitting, 0 while it fits. */
    private long since = 0;

    public void set(boolean enabled, int startMs, int pauseMs) {
        this.enabled = enabled;
        this.startMs = startMs;
        this.pauseMs = pauseMs;
    }

    /** How far (pixels) a text overflow pixels too wide is moved now, at speed pixels per second. */
    public float offset(float overflow, float speed) {
        if (!enabled || overflow <= 0) {
            // Reset, so the next overflowing text starts again with the startMs pause.
            since = 0;
            return 0f;
        }
        long now = System.currentTimeMillis();
        // since is 0 while nothing overflows. The first overflowing call starts the clock.
        if (since == 0)
            since = now;
        // 60 pixels at 120 pixels per second gives 500 ms.
        long moveMs = (long) (overflow * 1000f / speed);
        // The +1 keeps the modulus above 0 even when every part is 0.
        long t = (now - since) % (startMs + moveMs + pauseMs + 1);
        // The offset is held at overflow for the whole pause.
        return t < startMs ? 0f : Math.min(overflow, (t - startMs) * speed / 1000f);
    }
}
