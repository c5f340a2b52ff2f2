package com.belrivio.pp.menu;

/**
 * Receives what happens to the rows of an {@link OsdMenu}.
 */
public interface MenuListener {
    /** A row was chosen. */
    void onItemSelected(MenuEntry entry, int index);

    /** The menu was closed without a choice. */
    void onDismiss();
}
