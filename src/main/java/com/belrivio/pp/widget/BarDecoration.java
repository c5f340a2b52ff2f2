package com.belrivio.pp.widget;

import android.graphics.Canvas;

/**
 * Decoration drawn over the info bar background.
 */
public class BarDecoration {
    private Metric left;
    private float top;
    private Metric width;
    private float height;

    public BarDecoration(Metric left, float top, Metric width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /** fade: 0 to 1. */
    public void draw(Canvas canvas, float fade) {
        // gap: [osd]
    }
}
