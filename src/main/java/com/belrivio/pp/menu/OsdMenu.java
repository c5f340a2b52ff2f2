package com.belrivio.pp.menu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.TouchInput;
import com.belrivio.pp.menu.items.OsdTextBox;

import java.util.ArrayList;

/**
 * List window drawn on the canvas that PlayerOverlayView hands it. Position and size are
 * fractions of the canvas size; a height of 0 fits the rows. draw() claims the touch of TouchInput
 * that starts in the window (any touch while the window is modal or hidden), takes the gesture it
 * became and reports it in an int[] (null: nothing): [0] row tapped (-1 none), [1] swipe
 * code (201 to the left: next, 101 to the right: previous), [3] 1 close (a tap on the header, or
 * outside a modal window, when cancelable), [4] a swipe up (1 forward) or down (2 back) unless
 * the window scrolls with it. A hidden window takes only swipes.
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
    /**
     * The header and each row default to one overlay line step.
     */
    protected float titleHeight = PlayerOverlayView.lineStep;
    protected float lineHeight = PlayerOverlayView.lineStep;
    protected AutoHide autoHide = new AutoHide();
    /** A window that is not cancelable closes only through a choice. */
    protected boolean cancelable = true;

    private int background = 0;
    private int selectionBackground = 0;
    private int rolloverBackground = 0;
    /**
     * -1 means no row is selected.
     */
    private int selectedIndex = -1;
    /**
     * With the default of 0, the selection is just kept inside the rows area.
     */
    private int focusedRow = 0;
    /** The selection the scrolling last followed. */
    private int followedIndex = -1;
    /**
     * Window insets in the order top, right, bottom, left, as fractions of the canvas.
     */
    private float[] insets = {0f, 0f, 0f, 0f};
    private float[] itemInsets = {0f, 0f, 0f, 0f};
    private boolean[] borders = null;
    private boolean highlightEnabled = true;
    private boolean showSelection = true;
    private boolean framed = false;
    private boolean scrollable = false;
    private MenuListener listener = null;

    /** How far the rows are scrolled up, as a fraction of the canvas height. */
    private float scroll = 0f;
    /** Canvas size and the point (pixels) that handleHit tests. */
    private int canvasWidth = 1;
    private int canvasHeight = 1;
    /**
     * This starts off the canvas, so nothing counts as hit before a pointer or touch is known.
     */
    private float hitX = -1f;
    private float hitY = -1f;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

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
        // New rows start with no selection, unfollowed, and scrolled to the top.
        selectedIndex = -1;
        followedIndex = -1;
        scroll = 0f;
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
        // The header sits at the window's top edge, at full width and titleHeight tall.
        if (header != null)
            header.setBounds(menuX, menuY, menuWidth, titleHeight);
        // Rows are stacked again because the header's presence shifts them down.
        layoutItems();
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
        // setHeader lays out the header and every row again at the new width.
        setHeader(header);
    }

    public void setLayout(float x, float y, float width, float height) {
        menuX = x;
        menuY = y;
        menuWidth = width;
        menuHeight = height;
        setHeader(header);
    }

    /**
     * Stacks the rows by lineHeight below the header; a text box takes the height left in a
     * window of fixed height.
     */
    public void layoutItems() {
        if (items != null) {
            // Example: with menuY 0.1, a header of 0.05 and lineHeight 0.05, row 2 starts at 0.25.
            float top = menuY + (header != null ? titleHeight : 0f);
            for (int idx = 0; idx < items.size(); idx++) {
                float rowY = top + idx * lineHeight;
                // A text box fills the rest only when more than one line is left below its top.
                // With height 0 (fit) that is never true. Example: menuY 0.1, height 0.6, a box at
                // 0.2 gets 0.5.
                boolean fill = items.get(idx) instanceof OsdTextBox && menuY + menuHeight > rowY + lineHeight;
                items.get(idx).setBounds(menuX, rowY, menuWidth, fill ? menuY + menuHeight - rowY : lineHeight);
            }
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

    /** A framed window has a border on every edge. */
    public void setFramed(boolean framed) {
        this.framed = framed;
    }

    /** A scrollable window moves its rows with vertical swipes instead of reporting them. */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /** Rows kept visible around the selection while scrolling; -1 does not follow the selection. */
    public void setFocusedRow(int row) {
        focusedRow = row;
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * Tells whether the point under test (the pointer, or where a gesture started) is in the given
     * box (fractions of the canvas size).
     */
    public boolean handleHit(float x, float y, float width, float height) {
        // The hit point is in pixels and is turned into fractions to match the box.
        float px = hitX / canvasWidth;
        float py = hitY / canvasHeight;
        // Left and top are inclusive, right and bottom exclusive, so a point on a shared edge hits
        // only one row.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /** Whether the window takes every gesture (a modal window). */
    protected boolean ownsInput() {
        return false;
    }

    /** Draws the window and reports what the pointer did (see the class comment). */
    public int[] draw(Canvas canvas) {
        // The canvas size is read every frame, so layout and hit tests follow size changes.
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        // Box of the window and of the rows area, in fractions.
        float contentBottom = header != null ? header.y + header.height : menuY;
        if (items != null) {
            for (MenuEntry entry : items)
                contentBottom = Math.max(contentBottom, entry.y + entry.height);
        }
        // A height of 0 fits the content plus the top and bottom insets.
        float boxHeight = menuHeight > 0 ? menuHeight : contentBottom - menuY + insets[0] + insets[2];
        float areaTop = menuY + insets[0] + (header != null ? titleHeight : 0f);
        float areaBottom = menuY + boxHeight - insets[2];
        boolean visible = autoHide.isVisible();

        MenuEntry selected = getSelectedItem();
        // Example: focusedRow 1 with lineHeight 0.05 keeps one row (0.05) visible above and below
        // the selection.
        if (focusedRow >= 0 && selected != null && selectedIndex != followedIndex) {
            followedIndex = selectedIndex;
            float margin = focusedRow * lineHeight;
            if (selected.y + insets[0] - margin - scroll < areaTop)
                scroll = selected.y + insets[0] - margin - areaTop;
            if (selected.y + selected.height + insets[0] + margin - scroll > areaBottom)
                scroll = selected.y + selected.height + insets[0] + margin - areaBottom;
        }
        // Gestures are taken before clamping, so a swipe's scroll is clamped in the same frame.
        int[] result = takeGesture(boxHeight, areaTop, areaBottom, visible);
        // Scroll stays between 0 and how far the content reaches below the rows area. When the
        // content fits, that limit is negative, so scroll is 0.
        scroll = Math.max(0f, Math.min(scroll, contentBottom + insets[0] - areaBottom));
        // A hidden window still takes gestures but draws nothing.
        if (!visible)
            return result;

        float w = canvasWidth;
        float h = canvasHeight;
        RectF box = new RectF(menuX * w, menuY * h, (menuX + menuWidth) * w, (menuY + boxHeight) * h);
        paint.setStyle(Paint.Style.FILL);
        MenuEntry.fill(canvas, box, paint, background);
        if (header != null)
            header.draw(canvas, rowRect(header, 0f, null), paint);
        // takeGesture may have set the hit point to the gesture's position. The rollover follows
        // the live pointer instead.
        hitX = TouchInput.getPointerX();
        hitY = TouchInput.getPointerY();
        if (items != null) {
            canvas.save();
            // Clipping keeps rows scrolled partly out of the area from covering the header or
            // insets.
            canvas.clipRect(box.left, areaTop * h, box.right, areaBottom * h);
            for (int idx = 0; idx < items.size(); idx++) {
                MenuEntry entry = items.get(idx);
                // Rows that are entirely above or below the rows area are skipped.
                if (entry.y + insets[0] - scroll > areaBottom || entry.y + entry.height + insets[0] - scroll < areaTop)
                    continue;
                RectF rect = rowRect(entry, scroll, itemInsets);
                paint.setStyle(Paint.Style.FILL);
                // The selection fill wins over the rollover fill on the same row.
                if (showSelection && idx == selectedIndex)
                    MenuEntry.fill(canvas, rect, paint, selectionBackground);
                else if (highlightEnabled && hitY >= areaTop * h && hitY < areaBottom * h && handleHit(rect.left / w, rect.top / h, rect.width() / w, rect.height() / h))
                    MenuEntry.fill(canvas, rect, paint, rolloverBackground);
                entry.draw(canvas, rect, paint);
            }
            canvas.restore();
        }
        drawBorders(canvas, box);
        if (handleHit(menuX, menuY, menuWidth, boxHeight))
            TouchInput.setPointerOver(true);
        return result;
    }

    /** Rect (pixels) of a row inside the window insets, scrolled, less the insets given. */
    private RectF rowRect(MenuEntry entry, float scrolled, float[] inset) {
        float w = canvasWidth;
        float h = canvasHeight;
        // The row is clipped sideways to the window's left and right insets. It is moved down by
        // the top inset and up by the scroll.
        RectF rect = new RectF(Math.max(entry.x, menuX + insets[3]) * w, (entry.y + insets[0] - scrolled) * h,
                Math.min(entry.x + entry.width, menuX + menuWidth - insets[1]) * w, (entry.y + entry.height + insets[0] - scrolled) * h);
        if (inset != null) {
            rect.top += inset[0] * h;
            rect.right -= inset[1] * w;
            rect.bottom -= inset[2] * h;
            rect.left += inset[3] * w;
        }
        return rect;
    }

    private void drawBorders(Canvas canvas, RectF box) {
        if (!framed && borders == null)
            return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ThemeManager.selectionBg);
        // Borders are 0.3% of the canvas height and at least 1 px: about 3.2 px on a 1080 px
        // canvas.
        float line = Math.max(1f, canvasHeight * 0.003f);
        // framed overrides borders, whose order is left, top, right, bottom.
        if (framed || borders[0])
            canvas.drawRect(box.left, box.top, box.left + line, box.bottom, paint);
        if (framed || borders[1])
            canvas.drawRect(box.left, box.top, box.right, box.top + line, paint);
        if (framed || borders[2])
            canvas.drawRect(box.right - line, box.top, box.right, box.bottom, paint);
        if (framed || borders[3])
            canvas.drawRect(box.left, box.bottom - line, box.right, box.bottom, paint);
    }

    /** Claims a touch that is this window's and turns its gesture into draw's result. */
    private int[] takeGesture(float boxHeight, float areaTop, float areaBottom, boolean visible) {
        float[] down = TouchInput.getTouchDown();
        if (down != null) {
            hitX = down[0];
            hitY = down[1];
            // A hidden or modal window claims every touch; otherwise only touches that start in
            // its box.
            if (!visible || ownsInput() || handleHit(menuX, menuY, menuWidth, boxHeight))
                TouchInput.claim(this);
        }
        float[] gesture = TouchInput.takeGesture(this);
        int kind = gesture == null ? 0 : (int) gesture[0];
        // A hidden window ignores taps and reacts only to swipes.
        if (kind == 0 || (!visible && kind == TouchInput.TAP))
            return null;
        hitX = gesture[1];
        hitY = gesture[2];
        boolean inside = visible && handleHit(menuX, menuY, menuWidth, boxHeight);
        int[] result = {-1, 0, 0, 0, 0};
        if (kind == TouchInput.SWIPE_LEFT) {
            result[1] = 201;
        } else if (kind == TouchInput.SWIPE_RIGHT) {
            result[1] = 101;
        } else if (kind != TouchInput.TAP) {
            // gesture[4] is used as a pixel distance and converted to a fraction of the canvas
            // height.
            if (scrollable)
                scroll -= gesture[4] / canvasHeight;
            else
                result[4] = kind == TouchInput.SWIPE_UP ? 1 : 2;
        } else if (!inside || (header != null && hitY < areaTop * canvasHeight)) {
            result[3] = cancelable ? 1 : 0;
        } else if (items != null && hitY < areaBottom * canvasHeight) {
            for (int idx = 0; idx < items.size(); idx++) {
                MenuEntry entry = items.get(idx);
                // The hit test uses the scrolled row position across the full window width.
                if (handleHit(menuX, entry.y + insets[0] - scroll, menuWidth, entry.height)) {
                    result[0] = idx;
                    // A tap on a row that is not selectable is reported in result[0] but neither
                    // selects it nor notifies the listener.
                    if (isItemEnabled(idx)) {
                        selectedIndex = idx;
                        if (listener != null)
                            listener.onItemSelected(entry, idx);
                    }
                    break;
                }
            }
        }
        // onDismiss is only called for a close that actually happens, which requires a cancelable
        // window.
        if (result[3] > 0 && listener != null)
            listener.onDismiss();
        return result;
    }

    /** Frees what the window holds for drawing: its rows and header. */
    public void release() {
        // setItems(null) also resets the selection and scroll.
        setItems(null);
        header = null;
    }

    /**
     * Auto-hide state of the window: the delay argument is in milliseconds.
     */
    public static class AutoHide {
        private boolean visible = true;
        /** Time the window hides, 0 for never. */
        private long hideAt = 0;

        /** Restarts the hide delay of a shown window; 0 keeps it shown. */
        public void reset(int delayMs) {
            // A hidden window is not shown again by a reset.
            if (isVisible())
                show(delayMs, false);
        }

        /** Shows the window; it hides again after the delay, 0 for never. */
        public void show(int delayMs, boolean animate) {
            visible = true;
            // A delay of 0 or less never hides the window.
            hideAt = delayMs > 0 ? System.currentTimeMillis() + delayMs : 0;
        }

        /** Hides the window after the delay. */
        public void hide(int delayMs, boolean animate) {
            // visible only turns false when isVisible() sees that the time has passed. A later
            // show() cancels the pending hide.
            hideAt = System.currentTimeMillis() + delayMs;
        }

        public boolean isVisible() {
            // Once false, visible stays false until show() is called.
            if (visible && hideAt != 0 && System.currentTimeMillis() >= hideAt)
                visible = false;
            return visible;
        }
    }
}
