package com.belrivio.pp.menu.items;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.StyleSpan;

import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.widget.Marquee;

/**
 * Multi-line text box. Text between braces is drawn as a label (bold, without the braces). With
 * autoScroll a text taller than the box stands for showMs, scrolls to its end, stays hideMs and
 * starts again.
 */
public class OsdTextBox extends MenuEntry {
    public String text = null;
    public int textColor = 0;
    /** Text size as a fraction of the canvas height. */
    public float textSize = 0f;
    public int textStyle = 0;
    public boolean autoScroll = false;
    /** 0 start, 1 centre, 2 end. */
    public int gravity = 0;
    /** Auto-scroll: time shown before scrolling and time the end stays. */
    public int showMs = 2000;
    public int hideMs = 2000;

    /** Left, top, right and bottom padding. */
    private float[] padding = {0.01f, 0.01f, 0.01f, 0.01f};
    private StaticLayout layout = null;
    /** The text that layout shows. */
    private String laidText = null;
    private Marquee scroll = new Marquee();

    /** Returns the left, top, right and bottom padding. */
    public float[] getPadding() {
        return padding;
    }

    /** Lays the text out again and starts its scroll from the top. */
    public void refresh() {
        layout = null;
        scroll = new Marquee();
    }

    @Override
    protected void draw(Canvas canvas, RectF rect, Paint paint) {
        if (text == null)
            return;
        // Padding is a fraction of the whole canvas: horizontal padding of its width, vertical
        // padding of its height.
        RectF box = new RectF(rect.left + padding[0] * canvas.getWidth(), rect.top + padding[1] * canvas.getHeight(),
                rect.right - padding[2] * canvas.getWidth(), rect.bottom - padding[3] * canvas.getHeight());
        // At least 1 px, so a box squeezed by padding still gives the layout a positive width.
        int width = Math.max(1, Math.round(box.width()));
        // For example, textSize 0.03 on a 1080 px canvas is 32.4 px before textScale.
        float size = textSize * canvas.getHeight() * ThemeManager.textScale;
        // Built once and reused. Any change of text, width, size or colour builds it again, but
        // only a new text restarts the scroll.
        if (layout == null || !text.equals(laidText) || layout.getWidth() != width || layout.getPaint().getTextSize() != size || layout.getPaint().getColor() != textColor) {
            if (!text.equals(laidText))
                scroll = new Marquee();
            laidText = text;
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(textColor);
            textPaint.setTextSize(size);
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // Limit -1 keeps empty parts, so parity still marks braced text: "{b}c" gives "", "b",
            // "c".
            String[] parts = text.split("[{}]", -1);
            // Odd parts stood between braces.
            for (int idx = 0; idx < parts.length; idx++) {
                int start = sb.length();
                sb.append(parts[idx]);
                if (idx % 2 == 1)
                    sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            Layout.Alignment align = gravity == 1 ? Layout.Alignment.ALIGN_CENTER : gravity == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
            layout = StaticLayout.Builder.obtain(sb, 0, sb.length(), textPaint, width).setAlignment(align).build();
        }
        // Set every frame, so changes to autoScroll, showMs or hideMs take effect without refresh.
        scroll.set(autoScroll, showMs, hideMs);
        // The scroll distance is how far the laid-out text overflows the box height.
        float offset = scroll.offset(layout.getHeight() - box.height(), size * 1.5f);
        canvas.save();
        // Clipped so scrolled lines outside the box are not drawn.
        canvas.clipRect(box);
        canvas.translate(box.left, box.top - offset);
        layout.draw(canvas);
        canvas.restore();
    }
}
