package com.belrivio.pp.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.TouchInput;

/**
 * Progress line of the info bar with a start and an end text. Layout values are fractions of the
 * canvas size; the subclasses place the parts.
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
    /** Position between start and end, -1 for now. */
    protected long position = -1;
    protected String startText = null;
    protected String endText = null;
    /** Colour of the line, 0 for the theme's. */
    protected int lineColor = 0;
    protected float alpha = 1f;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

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

    /** end 0 draws no progress, -1 an open end. */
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

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    /** 0 to 1. */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** Draws the timeline; a value above 0 is a click position in percent. */
    public abstract float draw(Canvas canvas);

    /** The box of the timeline in pixels. */
    protected RectF box(Canvas canvas) {
        // Pixel box, also used to hit-test the touch-down point.
        return new RectF(x * canvas.getWidth(), y * canvas.getHeight(), (x + width) * canvas.getWidth(), (y + height) * canvas.getHeight());
    }

    /**
     * Draws the texts into their boxes (start at the left, end at the right of its box) and the
     * line: the part up to the position in the line colour, the rest dim, the progress value as a
     * thin line under it, and a knob at the position if asked. Claims a touch on the timeline's
     * box; returns the click position in percent of the line (at least 0.1) of a tap, else 0.
     */
    protected float drawParts(Canvas canvas, RectF line, RectF startBox, RectF endBox, boolean knob) {
        // textSize is a fraction of the canvas height.
        PaintHelper.setText(paint, ThemeManager.infoBarEpgNow, alpha, textSize * canvas.getHeight() * ThemeManager.textScale, false);
        PaintHelper.drawLine(canvas, paint, startText, startBox, 0, null);
        PaintHelper.drawLine(canvas, paint, endText, endBox, 2, null);
        // The whole line is drawn dim first; the elapsed part is painted over it.
        PaintHelper.applyColor(ThemeManager.windowItemDisabled, alpha, paint);
        canvas.drawRect(line, paint);
        // Only when end is after start; otherwise just the dim line and the texts are drawn.
        if (end > start) {
            // Clamped to 0..1. Start 0, end 7200000 and position 1800000 give 0.25; position -1
            // uses the current time.
            float fraction = Math.max(0f, Math.min(1f, ((position >= 0 ? position : System.currentTimeMillis()) - start) / (float) (end - start)));
            float at = line.left + line.width() * fraction;
            PaintHelper.applyColor(lineColor != 0 ? lineColor : ThemeManager.selectionBg, alpha, paint);
            canvas.drawRect(line.left, line.top, at, line.bottom, paint);
            if (knob)
                canvas.drawCircle(at, line.centerY(), line.height() * 1.5f, paint);
        }
        // Progress above 1 is drawn as full. The bar is half a line tall, just under the line.
        if (showProgress && progress > 0) {
            PaintHelper.applyColor(ThemeManager.epgTime, alpha, paint);
            canvas.drawRect(line.left, line.bottom, line.left + line.width() * Math.min(progress, 1f), line.bottom + line.height() / 2f, paint);
        }
        // A touch that went down inside the box is claimed for this timeline.
        float[] down = TouchInput.getTouchDown();
        if (down != null && box(canvas).contains(down[0], down[1]))
            TouchInput.claim(this);
        float[] gesture = TouchInput.takeGesture(this);
        // Anything other than a tap returns 0, which callers read as no click.
        if (gesture == null || gesture[0] != TouchInput.TAP)
            return 0f;
        // Kept at 0.1 or more, so a tap left of the line is still not 0. A line from 100 to 500
        // tapped at x 200 gives 25.
        return Math.max(0.1f, Math.min(100f, (gesture[1] - line.left) * 100f / line.width()));
    }
}
