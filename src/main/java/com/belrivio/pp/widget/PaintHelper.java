package com.belrivio.pp.widget;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Paint helpers shared by the OSD.
 */
public class PaintHelper {
    /** Sets the colour with its alpha scaled by the fade value (0 to 1). */
    public static void applyColor(int color, float fade, Paint paint) {
        paint.setColor(color);
        paint.setAlpha(Math.round(Color.alpha(color) * fade));
    }
}
