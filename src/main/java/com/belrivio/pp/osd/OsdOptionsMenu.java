/*
 * Builds an on-screen options dialog on top of OsdDialog. The constructor adds a title row styled
 * from ThemeManager, and showOptionValue() appends one OptionItem row that shows a single value
 * under the same title string. selectPrevious() and selectNext() then step the value of the
 * currently selected row, but only when that row is an OptionItem.
 */
package com.belrivio.pp.osd;

import android.text.TextUtils;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.menu.OsdDialog;
import com.belrivio.pp.menu.items.MenuItem;
import com.belrivio.pp.menu.items.OptionItem;

public class OsdOptionsMenu extends OsdDialog {
    public OsdOptionsMenu(PlayerOverlayView view, float left, float top, float width, float height) {
        super(view, left, top, width, height);
        MenuItem menuItem = new MenuItem();
        menuItem.title = MainActivity.appContext.getString(R.string.osd_options_window_title);
        menuItem.textColor = ThemeManager.windowTitle;
        menuItem.background = ThemeManager.windowTitleBg;
        menuItem.alignment = 1;
        addItem(menuItem);
    }

    public void showOptionValue(String value) {
        // A null or empty value adds no row at all, so callers can pass an unset value without
        // checking it.
        if(TextUtils.isEmpty(value))
            return;
        OptionItem item = new OptionItem();
        item.background = ThemeManager.windowTitleBg;
        // The row reuses the window title string as its only label, and the given value is its
        // only entry, which count 1 matches.
        item.titles = new String[] {
                MainActivity.appContext.getString(R.string.osd_options_window_title)
        };
        item.values = new String[] {
                value,
        };
        item.valueColor = ThemeManager.windowItem;
        item.count = 1;
        item.setPosition(0f);
        item.setLabelWidth(0.65f);
        item.color = ThemeManager.windowItem;
        item.alignment = 1;
        addItem(item);
    }

    public void selectPrevious() {
        // Both bounds are checked before items.get(), so an index outside the list does nothing;
        // rows of any other type are left alone by the instanceof test.
        if(getSelectedIndex() < 0 || getSelectedIndex() >= items.size())
            return;
        if(items.get(getSelectedIndex()) instanceof OptionItem)
            ((OptionItem)items.get(getSelectedIndex())).decrement();
    }

    public void selectNext() {
        if(getSelectedIndex() < 0 || getSelectedIndex() >= items.size())
            return;
        if(items.get(getSelectedIndex()) instanceof OptionItem)
            ((OptionItem)items.get(getSelectedIndex())).increment();
    }
}
