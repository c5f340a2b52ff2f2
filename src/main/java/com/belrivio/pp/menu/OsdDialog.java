package com.belrivio.pp.menu;

import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.ThemeManager;

import java.util.ArrayList;

/**
 * Modal list window in the theme's window colours: while open it takes every gesture, and a tap
 * outside it closes it when it is cancelable. Rows given to addItem (e.g. a title row) go before
 * the list that the next setItems call passes.
 */
public class OsdDialog extends OsdMenu {
    /** Rows added since the last setItems call. */
    private ArrayList<MenuEntry> addedItems = new ArrayList<MenuEntry>();

    public OsdDialog(PlayerOverlayView overlay, float x, float y, float width, float height) {
        super(overlay, x, y, width, height, ThemeManager.windowBg, ThemeManager.selectionBg, ThemeManager.rolloverBg);
    }

    /** Appends one row. */
    public void addItem(MenuEntry entry) {
        addedItems.add(entry);
        // items is still null before the first setItems call.
        if (items == null)
            items = new ArrayList<MenuEntry>();
        // The row is also shown at once, before any setItems call.
        items.add(entry);
        layoutItems();
    }

    /**
     * The rows added since the last call stay in front of the list; the selection starts at the
     * first selectable row of the list.
     */
    @Override
    public void setItems(ArrayList<MenuEntry> list) {
        // This counts the added rows that will be placed before the list.
        int first = addedItems.size();
        if (first == 0) {
            super.setItems(list);
            return;
        }
        ArrayList<MenuEntry> all = new ArrayList<MenuEntry>(addedItems);
        if (list != null)
            all.addAll(list);
        // The list is cleared so the next setItems does not add these rows again.
        addedItems.clear();
        super.setItems(all);
        // super.setItems may select an added row. This moves the selection to the first selectable
        // row of the list; if the list has none, the earlier choice stays.
        for (int idx = first; idx < all.size(); idx++) {
            if (isItemEnabled(idx)) {
                setSelection(idx);
                break;
            }
        }
    }

    /** A dialog that is not cancelable closes only through a choice. */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /** The dialog is open while it has rows. */
    public boolean isOpen() {
        // An empty or null list closes the dialog, which also releases its hold on all input.
        return items != null && !items.isEmpty();
    }

    @Override
    protected boolean ownsInput() {
        return isOpen();
    }
}
