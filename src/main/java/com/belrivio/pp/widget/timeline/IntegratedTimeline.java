package com.belrivio.pp.widget.timeline;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.belrivio.pp.widget.Timeline;

/**
 * Timeline drawn inside the info bar (graphite theme): start text, line, end text in one row.
 */
public class IntegratedTimeline extends Timeline {
    @Override
    public float draw(Canvas canvas) {
        RectF box = box(canvas);
        // Each text gets 12% of the width at its end. The line, 24% of the height thick, is
        // centred between them.
        float text = box.width() * 0.12f;
        float line = box.height() * 0.12f;
        return drawParts(canvas, new RectF(box.left + text, box.centerY() - line, box.right - text, box.centerY() + line),
                new RectF(box.left, box.top, box.left + text, box.bottom), new RectF(box.right - text, box.top, box.right, box.bottom), false);
    }
}
