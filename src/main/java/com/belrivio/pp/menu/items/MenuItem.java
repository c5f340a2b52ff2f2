package com.belrivio.pp.menu.items;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.widget.Marquee;
import com.belrivio.pp.widget.PaintHelper;

import java.util.ArrayList;

/**
 * Text row with an optional icon. Colours are ARGB values.
 */
public class MenuItem extends MenuEntry {
    public String title = null;
    public int textColor = 0;
    public int background = 0;
    /** 0 start, 1 centre, 2 end. */
    public int alignment = 0;
    /** Id of what the row does (PlayerMenu). */
    public int action = 0;
    /** Kind of row in the file browser: 1 folder, 2 parent, 3 file. */
    public int type = 0;
    public Bitmap icon = null;
    public Object tag = null;
    /** Fraction played, -1 for none. */
    public float progress = -1f;
    /** Width to height ratio of the extra icons. */
    public float ratio = 0f;

    /** Shadow offsets of the icon (x and y as fractions of the canvas size first), null for none. */
    private float[] iconShadow = null;
    /** Icons drawn after the title. */
    private ArrayList<Bitmap> icons = null;
    private Marquee marquee = new Marquee();

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setIcon(Bitmap icon, float[] shadow) {
        this.icon = icon;
        this.iconShadow = shadow;
    }

    public void setIcons(ArrayList<Bitmap> icons) {
        this.icons = icons;
    }

    /** Scrolls a title that does not fit, after startMs and pausing pauseMs at each end. */
    public void setMarquee(boolean enabled, int startMs, int pauseMs) {
        marquee.set(enabled, startMs, pauseMs);
    }

    /**
     * Background, icon, the extra icons at the end, what a subclass puts before them, the title
     * in between and a progress line under it.
     */
    @Override
    protected void draw(Canvas canvas, RectF rect, Paint paint) {
        fill(canvas, rect, paint, background);
        // Insets scale with the row: a 50 px row gets a pad of 10 and a 30 px icon, centred
        // vertically.
        float pad = rect.height() * 0.2f;
        float size = rect.height() * 0.6f;
        float left = rect.left + pad;
        float top = rect.centerY() - size / 2f;
        // Opaque white so the paint's alpha does not fade the icons.
        paint.setColor(0xFFFFFFFF);
        if (icon != null) {
            // The shadow goes first so the icon covers it. SRC_IN turns it into a half-transparent
            // black silhouette, and its offsets are fractions of the whole canvas, not of the row.
            if (iconShadow != null) {
                paint.setColorFilter(new PorterDuffColorFilter(0x80000000, PorterDuff.Mode.SRC_IN));
                PaintHelper.drawIcon(canvas, paint, icon, left + iconShadow[0] * canvas.getWidth(), top + iconShadow[1] * canvas.getHeight(), size, size);
                // Cleared so the icon itself and later drawing are not tinted.
                paint.setColorFilter(null);
            }
            PaintHelper.drawIcon(canvas, paint, icon, left, top, size, size);
            left += size + pad;
        }
        // End icons are placed first, then drawEnd, so the title only gets the space left between
        // left and right.
        float right = PaintHelper.drawIcons(canvas, paint, icons, rect, rect.right - pad, size, ratio);
        right = drawEnd(canvas, rect, paint, right);
        PaintHelper.setText(paint, labelColor(), 1f, textSize(rect.height()), false);
        RectF text = new RectF(left, rect.top, right, rect.bottom);
        PaintHelper.drawLine(canvas, paint, label(), text, alignment, marquee);
        // Values above 1 are clamped. On a 50 px row the line lies 5 to 2.5 px above the bottom.
        if (progress >= 0) {
            paint.setColor(ThemeManager.selectionBg);
            canvas.drawRect(left, rect.bottom - pad / 2f, left + (right - left) * Math.min(progress, 1f), rect.bottom - pad / 4f, paint);
        }
    }

    /** Draws what the row shows at its end, left of the right edge given; returns the new right edge. */
    protected float drawEnd(Canvas canvas, RectF rect, Paint paint, float right) {
        return right;
    }

    protected String label() {
        return title;
    }

    protected int labelColor() {
        return textColor;
    }
}
