package com.belrivio.pp.widget.timeline;

import android.graphics.Canvas;

import com.belrivio.pp.widget.Timeline;

/**
 * Timeline of the modern theme.
 */
public class ModernTimeline extends Timeline {
    @Override
    public float draw(Canvas canvas) {
        return 0f; // gap: [osd]
    }
}
