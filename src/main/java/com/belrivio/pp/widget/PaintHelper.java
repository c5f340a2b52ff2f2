package com.belrivio.pp.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;

/**
 * Paint helpers shared by the OSD.
 */
public class PaintHelper {
    /** Sets the colour with its alpha scaled by the fade value (0 to 1). */
    public static void applyColor(int color, float fade, Paint paint) {
        paint.setColor(color);
        // setColor also sets the alpha, so the alpha is scaled afterwards. Alpha 200 at fade 0.5
        // becomes 100.
        paint.setAlpha(Math.round(Color.alpha(color) * fade));
    }

    /** Sets colour, size (pixels) and weight of the text paint. */
    public static void setText(Paint paint, int color, float fade, float size, boolean bold) {
        applyColor(color, fade, paint);
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /**
     * Draws one line of text, vertically centred in the rect (pixels) and clipped to it; alignment
     * 0 start, 1 centre, 2 end. A text that does not fit starts at the left and the marquee, if
     * any, scrolls it. Returns the width of the text in pixels.
     */
    public static float drawLine(Canvas canvas, Paint paint, String text, RectF rect, int alignment, Marquee marquee) {
        // A null or empty text draws nothing and reports width 0.
        if (text == null || text.length() == 0)
            return 0f;
        float width = paint.measureText(text);
        float x = rect.left;
        // Alignment applies only to a text that fits. A wider text starts at rect.left.
        if (width <= rect.width()) {
            if (alignment == 1)
                x += (rect.width() - width) / 2f;
            else if (alignment == 2)
                x = rect.right - width;
        } else if (marquee != null) {
            // The scroll speed is twice the text size per second. The text moves left by the
            // offset.
            x -= marquee.offset(width - rect.width(), paint.getTextSize() * 2f);
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        // save and restore keep the clip from reaching later drawing.
        canvas.save();
        canvas.clipRect(rect);
        // ascent is negative, so the baseline is placed where the middle of the glyphs falls on
        // centerY.
        canvas.drawText(text, x, rect.centerY() - (fm.ascent + fm.descent) / 2f, paint);
        canvas.restore();
        return width;
    }

    /** Draws the bitmap scaled into the box; a null bitmap draws nothing. */
    public static void drawIcon(Canvas canvas, Paint paint, Bitmap icon, float left, float top, float width, float height) {
        if (icon != null)
            canvas.drawBitmap(icon, null, new RectF(left, top, left + width, top + height), paint);
    }

    /**
     * Draws the icons from the right edge leftwards, each of the given height and ratio times as
     * wide, centred in the row. Returns the new right edge.
     */
    public static float drawIcons(Canvas canvas, Paint paint, ArrayList<Bitmap> icons, RectF row, float right, float size, float ratio) {
        // A null list draws nothing and returns right unchanged.
        if (icons == null)
            return right;
        // A ratio of 0 or less is taken as 1, which gives square icons.
        float width = size * (ratio > 0 ? ratio : 1f);
        for (Bitmap icon : icons) {
            right -= width;
            drawIcon(canvas, paint, icon, right, row.centerY() - size / 2f, width, size);
            // The gap is 0.3 of the height. With size 20 and ratio 1.5, each icon takes 30 + 6
            // pixels.
            right -= size * 0.3f;
        }
        return right;
    }
}
