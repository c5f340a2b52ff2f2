package com.belrivio.pp.menu.items;

import android.graphics.Bitmap;

import com.belrivio.pp.menu.MenuEntry;

import java.util.ArrayList;

/**
 * Text row with an optional icon. Colours are ARGB values.
 */
public class MenuItem extends MenuEntry {
    public String title = null;
    public int textColor = 0;
    public int background = 0;
    /** 0 start, 1 centre, 2 end. */
    public int alignment = 0;
    /** Id of what the row does (PlayerMenu). */
    public int action = 0;
    /** Kind of row in the file browser: 1 folder, 2 parent, 3 file. */
    public int type = 0;
    public Bitmap icon = null;
    public Object tag = null;
    /** Fraction played, -1 for none. */
    public float progress = -1f;
    /** Width to height ratio of the extra icons. */
    public float ratio = 0f;

    /** Shadow offsets of the icon, null for none. */
    private float[] iconShadow = null;
    /** Icons drawn after the title. */
    private ArrayList<Bitmap> icons = null;
    private boolean marquee = false;
    private int marqueeStartMs = 0;
    private int marqueePauseMs = 0;

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setIcon(Bitmap icon, float[] shadow) {
        this.icon = icon;
        this.iconShadow = shadow;
    }

    public void setIcons(ArrayList<Bitmap> icons) {
        this.icons = icons;
    }

    /** Scrolls a title that does not fit, after startMs and pausing pauseMs at each end. */
    public void setMarquee(boolean enabled, int startMs, int pauseMs) {
        marquee = enabled;
        marqueeStartMs = startMs;
        marqueePauseMs = pauseMs;
    }
}
