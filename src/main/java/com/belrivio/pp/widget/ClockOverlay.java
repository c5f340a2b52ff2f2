package com.belrivio.pp.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.ThemeManager;

/**
 * One line of text on the OSD. Layout values are fractions of the canvas size; the text is
 * seven tenths of the height.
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
    /**
     * Each overlay needs its own Marquee, since the Marquee keeps the time the scroll started.
     */
    private Marquee marquee = new Marquee();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClockOverlay(String text, int color) {
        this.text = text;
        this.color = color;
    }

    public ClockOverlay(String text, int color, boolean bold) {
        this(text, color);
        this.bold = bold;
    }

    /** Scrolls a text that does not fit, after startMs and pausing pauseMs at each end. */
    public void setMarquee(boolean enabled, int startMs, int pauseMs) {
        marquee.set(enabled, startMs, pauseMs);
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
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        // Padding is taken off inside the layout box. On a 1000-pixel-wide canvas, x 0.1, width
        // 0.5 and padding 0.02 on each side give 120 to 580 pixels.
        RectF rect = new RectF((x + padding[0]) * w, (y + padding[1]) * h, (x + width - padding[2]) * w, (y + height - padding[3]) * h);
        // A 40-pixel padded box gives 28-pixel text at textScale 1.
        PaintHelper.setText(paint, color, alpha, rect.height() * 0.7f * ThemeManager.textScale, bold);
        // Capped at the box width and kept at 0 or above, so a scrolling text reports what is
        // visible rather than its full length.
        return Math.min(PaintHelper.drawLine(canvas, paint, text, rect, alignment, marquee), Math.max(0f, rect.width())) / w;
    }
}
