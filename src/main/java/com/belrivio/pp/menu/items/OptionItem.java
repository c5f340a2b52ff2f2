package com.belrivio.pp.menu.items;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.widget.Marquee;
import com.belrivio.pp.widget.PaintHelper;

/**
 * Row with a label and one value chosen from a list.
 */
public class OptionItem extends MenuItem {
    public String[] values = null;
    public int valueColor = 0;
    /** Index of the value shown. */
    public int selected = 0;
    /** Labels used when the row has no title. */
    public String[] titles = null;
    public int count = 0;
    /** Label colour used when the row has no textColor. */
    public int color = 0;

    /** Part of the row width taken by the label. */
    private float labelWidth = 0.5f;
    private float position = 0f;
    private Marquee valueMarquee = new Marquee();

    public void setLabelWidth(float labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setValueMarquee(boolean enabled, int startMs, int pauseMs) {
        valueMarquee.set(enabled, startMs, pauseMs);
    }

    public void setPosition(float position) {
        this.position = position;
    }

    /** Selects the next value; the last one stays. */
    public void increment() {
        if (values != null && selected < values.length - 1)
            selected++;
    }

    /** Selects the previous value; the first one stays. */
    public void decrement() {
        if (selected > 0)
            selected--;
    }

    /** The value after the label, with arrows where a previous or next value exists. */
    @Override
    protected float drawEnd(Canvas canvas, RectF rect, Paint paint, float right) {
        // The label always ends here, even when no value is drawn. For example, a 400 px row with
        // labelWidth 0.5 splits at left + 200.
        float split = rect.left + rect.width() * labelWidth;
        if (values == null || selected < 0 || selected >= values.length)
            return split;
        PaintHelper.setText(paint, valueColor, 1f, textSize(rect.height()), false);
        // Room for one arrow and its space, taken off both sides so the centred value never runs
        // under an arrow.
        float arrow = paint.measureText("\u2039 ");
        RectF box = new RectF(split, rect.top, right, rect.bottom);
        if (selected > 0)
            PaintHelper.drawLine(canvas, paint, "\u2039", box, 0, null);
        if (selected < values.length - 1)
            PaintHelper.drawLine(canvas, paint, "\u203a", box, 2, null);
        box.inset(arrow, 0f);
        PaintHelper.drawLine(canvas, paint, values[selected], box, 1, valueMarquee);
        return split;
    }

    @Override
    protected String label() {
        // titles[0] is used only when title is null.
        return title == null && titles != null && titles.length > 0 ? titles[0] : title;
    }

    @Override
    protected int labelColor() {
        // A textColor of 0 (fully transparent) falls back to color.
        return textColor != 0 ? textColor : color;
    }
}
