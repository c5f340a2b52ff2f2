package com.belrivio.pp.menu.items;

/**
 * Title row of a window, optionally with tabs.
 */
public class HeaderItem extends MenuItem {
    private boolean tabs = false;
    private int selectedTab = 0;

    public HeaderItem(boolean tabs) {
        // Whether the header has tabs is fixed when it is constructed.
        this.tabs = tabs;
    }

    public void selectTab(int index) {
        selectedTab = index;
    }
}
