package com.belrivio.pp.widget.timeline;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.belrivio.pp.widget.Timeline;

/**
 * Timeline of the modern theme: the texts above both ends of a full-width line with a knob.
 */
public class ModernTimeline extends Timeline {
    @Override
    public float draw(Canvas canvas) {
        RectF box = box(canvas);
        // The texts take the top 60%. One shared box suffices, since the start text is
        // left-aligned and the end text right-aligned.
        float mid = box.top + box.height() * 0.6f;
        RectF texts = new RectF(box.left, box.top, box.right, mid);
        // The gap below the texts is 7% of the height; the line is 14% thick.
        float line = box.height() * 0.07f;
        return drawParts(canvas, new RectF(box.left, mid + line, box.right, mid + 3 * line), texts, texts, true);
    }
}
