package com.belrivio.pp.widget;

import android.graphics.Bitmap;

/**
 * Backdrop of a status icon on the info bar; the InfoBar subclass lays it out and draws it.
 */
public class Backdrop {
    /**
     * Starts null, so there is no icon until one is assigned.
     */
    public Bitmap icon = null;
    /** Whether a gap follows the icon. */
    public boolean pad = false;
}
