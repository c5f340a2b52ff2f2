package com.belrivio.pp.menu.items;

/**
 * Row with a check box.
 */
public class CheckItem extends MenuItem {
    private boolean checked = false;

    /** animate: show the change with an animation. */
    public void setChecked(boolean checked, boolean animate) {
        this.checked = checked;
    }
}
