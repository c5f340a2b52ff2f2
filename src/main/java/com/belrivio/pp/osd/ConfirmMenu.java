/*
 * Shows a yes/no confirmation dialog and turns the user's choice into one of two integer codes
 * supplied by the caller. The constructor builds a header row from the given title and icon, then
 * a centred "yes" row and a centred "no" row. getResult later maps the selected row back to the
 * matching code.
 */
package com.belrivio.pp.osd;

import android.graphics.Bitmap;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.menu.OsdDialog;
import com.belrivio.pp.menu.items.MenuItem;

import java.util.ArrayList;

public class ConfirmMenu extends OsdDialog {
    private int yesResult = 0;
    private int noResult = 0;

    public ConfirmMenu(PlayerOverlayView p, float x, float y, float width, float height, String title, Bitmap icon, int yes_result, int no_result) {
        super(p, x, y, width, height);
        yesResult = yes_result;
        noResult = no_result;

        setCancelable(false);

        MenuItem mb = new MenuItem();
        mb.title = title;
        mb.textColor = ThemeManager.windowTitle;
        mb.background = ThemeManager.windowTitleBg;
        mb.alignment = 1;
        mb.icon = icon;
        mb.selectable = false;
        setHeader(mb);

        ArrayList<MenuEntry> ml = new ArrayList<MenuEntry>(2);

        mb = new MenuItem();
        mb.title = MainActivity.appContext.getString(R.string.text_yes);
        mb.textColor = ThemeManager.windowItem;
        mb.alignment = 1;
        // Only the yes row carries a tag, and getResult treats any non-null tag as yes.
        mb.tag = "yes";
        ml.add(mb);

        mb = new MenuItem();
        mb.title = MainActivity.appContext.getString(R.string.text_no);
        mb.textColor = ThemeManager.windowItem;
        mb.alignment = 1;
        // A null tag marks this row as the no answer.
        mb.tag = null;
        ml.add(mb);

        setItems(ml);
    }

    /**
     * Reads the tag of the selected row: a null tag returns noResult and any other tag returns
     * yesResult.
     */
    public int getResult() {
        MenuItem mb = (MenuItem) getSelectedItem();
        return mb.tag == null ? noResult : yesResult;
    }
}
