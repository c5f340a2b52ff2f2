package com.belrivio.pp.menu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.ThemeManager;

/**
 * One row of an {@link OsdMenu}. Bounds are fractions of the canvas size.
 */
public abstract class MenuEntry {
    /** Rows that are not selectable (e.g. a title) are skipped by the selection. */
    public boolean selectable = true;

    /**
     * These are fractions of the canvas size, not pixels.
     */
    protected float x = 0f;
    protected float y = 0f;
    protected float width = 0f;
    protected float height = 0f;

    /** Places the row; the menu calls this from layoutItems(). */
    public void setBounds(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Draws the row into the rect (pixels) with the given paint. */
    protected abstract void draw(Canvas canvas, RectF rect, Paint paint);

    /** Text size (pixels) of one line in a row of this height, with the theme's font size. */
    protected static float textSize(float rowHeight) {
        // With a 60 px row and a textScale of 1, this gives 30 px text.
        return rowHeight * 0.5f * ThemeManager.textScale;
    }

    /** Fills the rect with the colour unless it is 0. */
    protected static void fill(Canvas canvas, RectF rect, Paint paint, int color) {
        // A colour of 0 means "no fill", so the row keeps whatever is behind it.
        if (color != 0) {
            paint.setColor(color);
            canvas.drawRect(rect, paint);
        }
    }
}
