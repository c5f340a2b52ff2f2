package com.belrivio.pp.widget;

import android.graphics.Canvas;

/**
 * One line of text on the OSD. Layout values are fractions of the canvas size.
 */
public class ClockOverlay {
    private String text;
    private int color;
    private boolean bold = false;
    /** 0 start, 1 centre, 2 end. */
    private int alignment = 0;
    private float alpha = 1f;
    private float x = 0f;
    private float y = 0f;
    private float width = 0f;
    private float height = 0f;
    /** Left, top, right and bottom padding. */
    private float[] padding = {0f, 0f, 0f, 0f};
    private boolean scroll = false;
    private int scrollStartMs = 0;
    private int scrollPauseMs = 0;

    public ClockOverlay(String text, int color) {
        this.text = text;
        this.color = color;
    }

    public ClockOverlay(String text, int color, boolean bold) {
        this(text, color);
        this.bold = bold;
    }

    /** Scrolls a text that does not fit, after startMs and pausing pauseMs at each end. */
    public void setAutoHide(boolean enabled, int startMs, int pauseMs) {
        scroll = enabled;
        scrollStartMs = startMs;
        scrollPauseMs = pauseMs;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /** 0 to 1. */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setLayout(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setPadding(float left, float top, float right, float bottom) {
        padding = new float[] {left, top, right, bottom};
    }

    /** Draws the text and returns the drawn width (fraction of the canvas width). */
    public float draw(Canvas canvas) {
        return 0f; // gap: [osd]
    }
}
