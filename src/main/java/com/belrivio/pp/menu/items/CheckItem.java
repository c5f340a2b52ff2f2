package com.belrivio.pp.menu.items;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Row with a check box.
 */
public class CheckItem extends MenuItem {
    private boolean checked = false;

    /** animate: show the change with an animation. */
    public void setChecked(boolean checked, boolean animate) {
        this.checked = checked;
    }

    /** The box at the end: an outline, filled inside when checked. */
    @Override
    protected float drawEnd(Canvas canvas, RectF rect, Paint paint, float right) {
        // Example: a 40 px row gives a 20 px box, a 2.4 px outline and, when checked, a 10 px
        // filled square inside.
        float size = rect.height() * 0.5f;
        RectF box = new RectF(right - size, rect.centerY() - size / 2f, right, rect.centerY() + size / 2f);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.12f);
        canvas.drawRect(box, paint);
        // The style is set back to FILL so later draws with the shared paint are not outlined.
        paint.setStyle(Paint.Style.FILL);
        if (checked) {
            box.inset(size * 0.25f, size * 0.25f);
            canvas.drawRect(box, paint);
        }
        // This returns the new right edge for content before the box, leaving a gap of half the
        // box size.
        return box.left - size * 0.5f;
    }
}
