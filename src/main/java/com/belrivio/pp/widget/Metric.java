package com.belrivio.pp.widget;

import android.graphics.Canvas;

/**
 * A length given as a fraction of a width plus a part that follows the height, so that it keeps
 * its size on screens of any aspect ratio.
 */
public class Metric {
    private float widthPart;
    private float heightPart;

    public Metric(float widthPart, float heightPart) {
        this.widthPart = widthPart;
        this.heightPart = heightPart;
    }

    /** The value as a fraction of the canvas width. */
    public float measure(Canvas canvas) {
        return scale(canvas.getWidth(), canvas.getHeight());
    }

    /** The value as a fraction of the given width. */
    public float scale(int width, int height) {
        // widthPart 0.1 and heightPart 0.05 at 1920x1080 give 0.1 + 0.05 * 1080 / 1920 = 0.128125
        // of the width.
        return widthPart + heightPart * height / width;
    }
}
