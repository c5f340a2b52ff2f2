package com.belrivio.pp.widget.timeline;

import android.graphics.Canvas;

import com.belrivio.pp.widget.Timeline;

/**
 * Timeline drawn inside the info bar (graphite theme).
 */
public class IntegratedTimeline extends Timeline {
    @Override
    public float draw(Canvas canvas) {
        return 0f; // gap: [osd]
    }
}
