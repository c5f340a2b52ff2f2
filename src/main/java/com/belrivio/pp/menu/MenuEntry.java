package com.belrivio.pp.menu;

/**
 * One row of an {@link OsdMenu}. Bounds are fractions of the canvas size.
 */
public abstract class MenuEntry {
    /** Rows that are not selectable (e.g. a title) are skipped by the selection. */
    public boolean selectable = true;

    protected float x = 0f;
    protected float y = 0f;
    protected float width = 0f;
    protected float height = 0f;

    /** Places the row; the menu calls this from layoutItems(). */
    public void setBounds(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
