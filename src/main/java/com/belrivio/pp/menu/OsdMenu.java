package com.belrivio.pp.menu;

import android.graphics.Canvas;

import com.belrivio.pp.PlayerOverlayView;

import java.util.ArrayList;

/**
 * List window drawn on the canvas that PlayerOverlayView hands it. Position and size are
 * fractions of the canvas size. draw() reports what the pointer did in an int[] (null: nothing):
 * [0] row tapped or activated (-1 none), [1] swipe code (above 200 next, 101..200 previous),
 * [3] above 0 close, [4] 1 forward, 2 back.
 */
public class OsdMenu {
    protected PlayerOverlayView overlay = null;
    /** The rows below the header; null or empty shows none. */
    protected ArrayList<MenuEntry> items = null;
    /** Row drawn above the items, not part of the selection. */
    protected MenuEntry header = null;
    protected float menuX = 0f;
    protected float menuY = 0f;
    protected float menuWidth = 0f;
    private float menuHeight = 0f;
    protected float titleHeight = PlayerOverlayView.lineStep;
    protected float lineHeight = PlayerOverlayView.lineStep;
    protected AutoHide autoHide = new AutoHide();

    private int background = 0;
    private int selectionBackground = 0;
    private int rolloverBackground = 0;
    private int selectedIndex = -1;
    private int focusedRow = 0;
    private float[] insets = null;
    private float[] itemInsets = null;
    private boolean[] borders = null;
    private boolean highlightEnabled = true;
    private boolean showSelection = true;
    private boolean framed = false;
    private boolean scrollable = false;
    private MenuListener listener = null;

    public OsdMenu(PlayerOverlayView overlay, float x, float y, float width, float height, int background, int selectionBackground, int rolloverBackground) {
        this.overlay = overlay;
        this.menuX = x;
        this.menuY = y;
        this.menuWidth = width;
        this.menuHeight = height;
        this.background = background;
        this.selectionBackground = selectionBackground;
        this.rolloverBackground = rolloverBackground;
    }

    /**
     * Replaces the rows; null clears them. The first selectable row becomes the selection.
     */
    public void setItems(ArrayList<MenuEntry> list) {
        items = list;
        selectedIndex = -1;
        if (items != null) {
            for (int idx = 0; idx < items.size(); idx++) {
                if (isItemEnabled(idx)) {
                    selectedIndex = idx;
                    break;
                }
            }
        }
        layoutItems();
    }

    public ArrayList<MenuEntry> getItems() {
        return items;
    }

    public void setHeader(MenuEntry entry) {
        header = entry;
        if (header != null)
            header.setBounds(menuX, menuY, menuWidth, titleHeight);
    }

    /** An index out of range is ignored. */
    public void setSelection(int index) {
        if (items != null && index >= 0 && index < items.size())
            selectedIndex = index;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** Returns the selected row, or null when there is none. */
    public MenuEntry getSelectedItem() {
        if (items == null || selectedIndex < 0 || selectedIndex >= items.size())
            return null;
        return items.get(selectedIndex);
    }

    /** True when the index names a selectable row. */
    public boolean isItemEnabled(int index) {
        return items != null && index >= 0 && index < items.size() && items.get(index).selectable;
    }

    /** Sets the menu width. */
    public void setSize(float width) {
        menuWidth = width;
        layoutItems();
    }

    public void setLayout(float x, float y, float width, float height) {
        menuX = x;
        menuY = y;
        menuWidth = width;
        menuHeight = height;
        setHeader(header);
        layoutItems();
    }

    /** Stacks the rows by lineHeight below the header. */
    public void layoutItems() {
        if (items != null) {
            for (int idx = 0; idx < items.size(); idx++)
                items.get(idx).setBounds(menuX, menuY + titleHeight + idx * lineHeight, menuWidth, lineHeight);
        }
    }

    /** Insets of the window, as ThemeManager.insets returns them. */
    public void setInsets(float[] insets) {
        this.insets = insets;
    }

    /** Insets of each row, as ThemeManager.insets returns them. */
    public void setItemInsets(float[] insets) {
        this.itemInsets = insets;
    }

    /** Which edges get a border: left, top, right, bottom. */
    public void setBorders(boolean[] borders) {
        this.borders = borders;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public void setShowSelection(boolean show) {
        showSelection = show;
    }

    public void setFramed(boolean framed) {
        this.framed = framed;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /** Row kept in focus while scrolling; -1 for none. */
    public void setFocusedRow(int row) {
        focusedRow = row;
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * Tells whether the pointer is over the given box (fractions of the canvas size).
     */
    public boolean handleHit(float x, float y, float width, float height) {
        return false; // gap: [osd]
    }

    /** Draws the window and reports what the pointer did (see the class comment). */
    public int[] draw(Canvas canvas) {
        return null; // gap: [osd]
    }

    /** Frees what the window holds for drawing. */
    public void release() {
        // gap: [osd]
    }

    /**
     * Auto-hide state of the window: the delay argument is in milliseconds.
     */
    public static class AutoHide {
        private boolean visible = true;
        private long dueMs = 0;

        /** Restarts the hide delay. */
        public void reset(int delayMs) {
            dueMs = System.currentTimeMillis() + delayMs;
        }

        public void show(int delayMs, boolean animate) {
            visible = true;
            dueMs = System.currentTimeMillis() + delayMs;
        }

        public void hide(int delayMs, boolean animate) {
            visible = false;
            dueMs = System.currentTimeMillis() + delayMs;
        }
    }
}
