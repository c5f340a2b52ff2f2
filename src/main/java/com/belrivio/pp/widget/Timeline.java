package com.belrivio.pp.widget;

import android.graphics.Canvas;

/**
 * Progress line of the info bar with a start and an end text. Layout values are fractions of the
 * canvas size.
 */
public abstract class Timeline {
    protected float x = 0f;
    protected float y = 0f;
    protected float width = 0f;
    protected float height = 0f;
    protected float textSize = 0f;
    protected float progress = 0f;
    protected boolean showProgress = false;
    protected long start = 0;
    protected long end = 0;
    /** Position between start and end, -1 for none. */
    protected long position = -1;
    protected String startText = null;
    protected String endText = null;
    /** Colour of the line, 0 for the theme's. */
    protected int lineColor = 0;
    protected float alpha = 1f;

    public void setLayout(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setProgress(float progress, boolean show) {
        this.progress = progress;
        this.showProgress = show;
    }

    /** end -1 draws an open end. */
    public void setTimeline(long start, long end, long position) {
        this.start = start;
        this.end = end;
        this.position = position;
    }

    public void setStartText(String text) {
        startText = text;
    }

    public void setEndText(String text) {
        endText = text;
    }

    public void setMode(int lineColor) {
        this.lineColor = lineColor;
    }

    /** 0 to 1. */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** Draws the timeline; a value above 0 is a click position in percent. */
    public abstract float draw(Canvas canvas);
}
