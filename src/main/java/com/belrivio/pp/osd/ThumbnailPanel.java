package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.widget.PaintHelper;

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
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ThumbnailPanel(float x, float y, float width, float height) {
        setBounds(x, y, width, height);
    }

    /** Size of the panel in pixels on a canvas of the given height: width, height. */
    public float[] measureForHeight(int canvasHeight) {
        return new float[] {width * canvasHeight, height * canvasHeight};
    }

    /** Size of the panel: width as a fraction of the canvas width, height as one of its height. */
    public float[] measure(Canvas canvas) {
        // Converts the width to a fraction of the canvas width: 0.2 on a 1920×1080 canvas gives
        // 0.1125.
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

    /** Shows the image file; null shows none. The file is read on the next draw. */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        // Clears any frame set by setBitmap so the file is read in its place.
        bitmap = null;
    }

    /** The image fitted into the panel and centred, or the title on the theme's title colour. */
    public void draw(Canvas canvas) {
        if (bitmap == null && imagePath != null) {
            bitmap = BitmapFactory.decodeFile(imagePath);
            // An unreadable file is tried once; the title shows instead.
            if (bitmap == null)
                imagePath = null;
        }
        float h = canvas.getHeight();
        // The width is scaled by the canvas height, so the box keeps its aspect on any screen.
        RectF box = new RectF(x * canvas.getWidth(), y * h, x * canvas.getWidth() + width * h, (y + height) * h);
        if (bitmap != null) {
            // Fits without cropping: a 400×400 bitmap in a 200×100 box scales by 0.25 to 100×100,
            // then is centred.
            float scale = Math.min(box.width() / bitmap.getWidth(), box.height() / bitmap.getHeight());
            float bw = bitmap.getWidth() * scale;
            float bh = bitmap.getHeight() * scale;
            PaintHelper.applyColor(0xFFFFFFFF, alpha, paint);
            PaintHelper.drawIcon(canvas, paint, bitmap, box.centerX() - bw / 2f, box.centerY() - bh / 2f, bw, bh);
        } else if (title != null) {
            PaintHelper.applyColor(ThemeManager.windowTitleBg, alpha, paint);
            canvas.drawRect(box, paint);
            // Title size is 0.18 of the box height, inset 5% of its width on each side.
            PaintHelper.setText(paint, ThemeManager.windowTitle, alpha, box.height() * 0.18f, true);
            box.inset(box.width() * 0.05f, 0f);
            PaintHelper.drawLine(canvas, paint, title, box, 1, null);
        }
    }
}
