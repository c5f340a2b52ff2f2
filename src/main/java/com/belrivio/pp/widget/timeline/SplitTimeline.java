package com.belrivio.pp.widget.timeline;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.belrivio.pp.widget.Timeline;

/**
 * Timeline of the split theme: a thin full-width line at the top, the texts under both ends.
 */
public class SplitTimeline extends Timeline {
    @Override
    public float draw(Canvas canvas) {
        RectF box = box(canvas);
        // The line is the top 8%. The texts start at 24%, which leaves a gap of 16% under the
        // line.
        float line = box.height() * 0.08f;
        RectF texts = new RectF(box.left, box.top + 3 * line, box.right, box.bottom);
        return drawParts(canvas, new RectF(box.left, box.top, box.right, box.top + line), texts, texts, false);
    }
}
