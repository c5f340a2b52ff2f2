package com.belrivio.pp;

/**
 * Where the pointer is on the overlay, in pixels, and whether an OSD element is under it.
 */
public class TouchInput {
    private static float pointerX = -1f;
    private static float pointerY = -1f;
    private static boolean pointerOver = false;

    public static float getPointerX() {
        return pointerX;
    }

    public static float getPointerY() {
        return pointerY;
    }

    public static void setPointerOver(boolean over) {
        pointerOver = over;
    }
}
