package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Thumbnail of the info bar: a channel logo (an image file), a frame of the playing file, or the
 * title when there is no image. x is a fraction of the canvas width; y, width and height are
 * fractions of the canvas height.
 */
public class ThumbnailPanel {
    private float x;
    private float y;
    private float width;
    private float height;
    private float alpha = 1f;
    private Bitmap bitmap = null;
    private String imagePath = null;
    private String title = null;

    public ThumbnailPanel(float x, float y, float width, float height) {
        setBounds(x, y, width, height);
    }

    /** Size of the panel in pixels on a canvas of the given height: width, height. */
    public float[] measureForHeight(int canvasHeight) {
        return new float[] {width * canvasHeight, height * canvasHeight};
    }

    /** Size of the panel: width as a fraction of the canvas width, height as one of its height. */
    public float[] measure(Canvas canvas) {
        return new float[] {width * canvas.getHeight() / canvas.getWidth(), height};
    }

    public void setBounds(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** 0 to 1. */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Shows the image file, or the title when the path is null. */
    public void setText(String imagePath, String title) {
        this.title = title;
        setImagePath(imagePath);
    }

    /** Shows the image file; null shows none. */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        bitmap = null;
    }

    public void draw(Canvas canvas) {
        // gap: [osd]
    }
}
