/*
 * Draws one row: the background, icons packed in from the right edge, a time text at the left,
 * then a title in whatever space is left between them. When showProgress is set and setProgress
 * gave a value of 0 or more, a thin bar runs along the bottom. Icons are laid out first because
 * the edge they return bounds the text box.
 */
package com.belrivio.pp.menu.items;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.widget.Marquee;
import com.belrivio.pp.widget.PaintHelper;

import java.util.ArrayList;

/**
 * Row with a time text, a title and an optional progress bar under them.
 */
public class OsdProgressBar extends MenuEntry {
    public String title = null;
    public int titleColor = 0;
    public String timeText = null;
    public int timeColor = 0;
    public int background = 0;
    public int titleStyle = 0;
    public int timeStyle = 0;
    public boolean showProgress = false;

    /** Icons drawn at the end of the row. */
    protected ArrayList<Bitmap> icons = null;
    /** Fraction elapsed, -1 for none. */
    private float progress = -1f;
    private Marquee marquee = new Marquee();

    /** -1 shows no progress. */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setMarquee(boolean enabled, int startMs, int pauseMs) {
        marquee.set(enabled, startMs, pauseMs);
    }

    @Override
    protected void draw(Canvas canvas, RectF rect, Paint paint) {
        fill(canvas, rect, paint, background);
        // All margins derive from the row height: a 50 px row gets 10 px padding, and the bar then
        // runs from 6 px to 2 px above the bottom.
        float pad = rect.height() * 0.2f;
        paint.setColor(0xFFFFFFFF);
        // Icons are square (ratio 1) at half the row height, and the value returned becomes the
        // right edge of the text box.
        float right = PaintHelper.drawIcons(canvas, paint, icons, rect, rect.right - pad, rect.height() * 0.5f, 1f);
        RectF text = new RectF(rect.left + pad, rect.top, right, rect.bottom);
        PaintHelper.setText(paint, timeColor, 1f, textSize(rect.height()), false);
        float time = PaintHelper.drawLine(canvas, paint, timeText, text, 0, null);
        // The title begins one padding after the drawn time; when drawLine reports no width, the
        // title keeps the left margin.
        if (time > 0)
            text.left += time + pad;
        PaintHelper.setText(paint, titleColor, 1f, textSize(rect.height()), true);
        PaintHelper.drawLine(canvas, paint, title, text, 0, marquee);
        // The bar ignores the icons and spans the whole row less padding, with the fill clamped to
        // 1. For example, progress 0.25 over a 200 px track fills 50 px.
        if (showProgress && progress >= 0) {
            float top = rect.bottom - pad * 0.6f;
            paint.setColor(ThemeManager.windowItemDisabled);
            canvas.drawRect(rect.left + pad, top, rect.right - pad, rect.bottom - pad * 0.2f, paint);
            paint.setColor(ThemeManager.selectionBg);
            canvas.drawRect(rect.left + pad, top, rect.left + pad + (rect.width() - 2 * pad) * Math.min(progress, 1f), rect.bottom - pad * 0.2f, paint);
        }
    }
}
