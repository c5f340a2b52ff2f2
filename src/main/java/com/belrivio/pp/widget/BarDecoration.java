/*
 * Fills one rectangle in the theme's selection colour with its alpha scaled by the fade; left and
 * width are Metrics measured as fractions of the canvas width, top and height plain fractions of
 * its height.
 */
package com.belrivio.pp.widget;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.belrivio.pp.ThemeManager;

/**
 * Decoration drawn over the info bar background: an accent line along its top edge.
 */
public class BarDecoration {
    private Metric left;
    private float top;
    private Metric width;
    private float height;
    private Paint paint = new Paint();

    public BarDecoration(Metric left, float top, Metric width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /** fade: 0 to 1. */
    public void draw(Canvas canvas, float fade) {
        float x = left.measure(canvas) * canvas.getWidth();
        float y = top * canvas.getHeight();
        PaintHelper.applyColor(ThemeManager.selectionBg, fade, paint);
        // The height is scaled by 0.03, so height 1 on a 540-pixel canvas gives a bar 16.2 pixels
        // tall.
        canvas.drawRect(x, y, x + width.measure(canvas) * canvas.getWidth(), y + height * 0.03f * canvas.getHeight(), paint);
    }
}
