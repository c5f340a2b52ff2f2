package com.belrivio.pp.menu.items;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Programme row of the EPG list: start time, title and mark icons.
 */
public class OsdEpgItem extends OsdProgressBar {
    /**
     * Fills the inherited list that draw puts at the end of the row.
     */
    public void setIcons(ArrayList<Bitmap> icons) {
        this.icons = icons;
    }
}
