package com.belrivio.pp;

import android.content.res.Resources;
import android.view.MotionEvent;

/**
 * Where the pointer is on the overlay, in pixels, whether an OSD element is under it, and the
 * gestures the overlay's touch events make. While the finger is down, each window drawn claims the
 * touch when it starts in the window (a modal window claims every touch); the last claim, the
 * window drawn on top, gets the gesture when the finger lifts. An unclaimed gesture is the
 * overlay's (takeGesture(null)).
 */
public class TouchInput {
    public static final int TAP = 1;
    public static final int SWIPE_LEFT = 2;
    public static final int SWIPE_RIGHT = 3;
    public static final int SWIPE_UP = 4;
    public static final int SWIPE_DOWN = 5;

    private static float pointerX = -1f;
    private static float pointerY = -1f;
    private static boolean pointerOver = false;
    /** Where the finger went down while it is down, else null. */
    private static float[] down = null;
    /**
     * Reset on each new touch; each later claim replaces the one before, so the last window to
     * claim wins.
     */
    private static Object claimant = null;
    /** Kind, start x, start y, distance x, distance y; null for none. */
    private static float[] gesture = null;
    private static Object gestureOwner = null;

    public static float getPointerX() {
        return pointerX;
    }

    public static float getPointerY() {
        return pointerY;
    }

    public static void setPointerOver(boolean over) {
        pointerOver = over;
    }

    /** Whether an OSD element drawn since the last setPointerOver(false) lies under the pointer. */
    public static boolean isPointerOver() {
        return pointerOver;
    }

    /**
     * Takes a touch or hover event of the overlay (action as MotionEvent.getActionMasked(), x and y
     * in pixels). Lifting the finger ends a gesture: a tap when it moved less than 24 dp, else a
     * swipe in the main direction.
     */
    public static void onTouch(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch drops any gesture nobody took and all earlier claims.
                down = new float[] {x, y};
                claimant = null;
                gesture = null;
                break;
            case MotionEvent.ACTION_UP:
                // A lift with no recorded touch-down, e.g. after a cancel, makes no gesture but
                // still moves the pointer.
                if (down == null)
                    break;
                float dx = x - down[0];
                float dy = y - down[1];
                // The tap radius in pixels, e.g. 48 px at density 2.
                float slop = 24f * Resources.getSystem().getDisplayMetrics().density;
                int kind;
                if (Math.abs(dx) < slop && Math.abs(dy) < slop)
                    kind = TAP;
                else if (Math.abs(dx) > Math.abs(dy))
                    kind = dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT;
                else
                    kind = dy < 0 ? SWIPE_UP : SWIPE_DOWN;
                gesture = new float[] {kind, down[0], down[1], dx, dy};
                // The owner is fixed when the finger lifts; claims made after that do not move the
                // gesture.
                gestureOwner = claimant;
                down = null;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_HOVER_EXIT:
                // Returns before the pointer update below, so -1 stays as the mark of no pointer.
                pointerX = pointerY = -1f;
                down = null;
                gesture = null;
                return;
        }
        pointerX = x;
        pointerY = y;
    }

    /** Where the finger went down (x, y in pixels) while it is down; null otherwise. */
    public static float[] getTouchDown() {
        return down;
    }

    /** Claims the touch going on for the owner. */
    public static void claim(Object owner) {
        claimant = owner;
    }

    /**
     * Hands the finished gesture to the owner that claimed it last (null: to the overlay when no
     * window did), once: kind, start x, start y, distance x, distance y. Null when there is none.
     */
    public static float[] takeGesture(Object owner) {
        // Owners are compared by identity; the gesture is handed out only once.
        if (gesture == null || gestureOwner != owner)
            return null;
        float[] taken = gesture;
        gesture = null;
        return taken;
    }
}
