package com.belrivio.pp.menu.items;

/**
 * Row with a label and one value chosen from a list.
 */
public class OptionItem extends MenuItem {
    public String[] values = null;
    public int valueColor = 0;
    /** Index of the value shown. */
    public int selected = 0;
    public String[] titles = null;
    public int count = 0;
    public int color = 0;

    /** Part of the row width taken by the label. */
    private float labelWidth = 0.5f;
    private float position = 0f;
    private boolean valueMarquee = false;
    private int valueMarqueeStartMs = 0;
    private int valueMarqueePauseMs = 0;

    public void setLabelWidth(float labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setValueMarquee(boolean enabled, int startMs, int pauseMs) {
        valueMarquee = enabled;
        valueMarqueeStartMs = startMs;
        valueMarqueePauseMs = pauseMs;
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
}
