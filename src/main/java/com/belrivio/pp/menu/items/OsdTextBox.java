package com.belrivio.pp.menu.items;

import com.belrivio.pp.menu.MenuEntry;

/**
 * Multi-line text box. Text between braces is drawn as a label.
 */
public class OsdTextBox extends MenuEntry {
    public String text = null;
    public int textColor = 0;
    /** Text size as a fraction of the canvas size. */
    public float textSize = 0f;
    public int textStyle = 0;
    public boolean autoScroll = false;
    public int gravity = 0;
    /** Auto-scroll: time shown before scrolling and time the end stays. */
    public int showMs = 0;
    public int hideMs = 0;

    /** Left, top, right and bottom padding. */
    private float[] padding = {0.01f, 0.01f, 0.01f, 0.01f};

    /** Returns the left, top, right and bottom padding. */
    public float[] getPadding() {
        return padding;
    }

    /** Lays the text out again after it changed. */
    public void refresh() {
        // gap: [osd]
    }
}
