package com.belrivio.pp.menu.items;

import com.belrivio.pp.menu.MenuEntry;

/**
 * Row with a title, a time text and an optional progress bar.
 */
public class OsdProgressBar extends MenuEntry {
    public String title = null;
    public int titleColor = 0;
    public String timeText = null;
    public int timeColor = 0;
    public int background = 0;
    public int titleStyle = 0;
    public int timeStyle = 0;
    public boolean showProgress = false;

    /** Fraction elapsed, -1 for none. */
    private float progress = -1f;
    private boolean marquee = false;
    private int marqueeStartMs = 0;
    private int marqueePauseMs = 0;

    /** -1 shows no progress. */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setMarquee(boolean enabled, int startMs, int pauseMs) {
        marquee = enabled;
        marqueeStartMs = startMs;
        marqueePauseMs = pauseMs;
    }
}
