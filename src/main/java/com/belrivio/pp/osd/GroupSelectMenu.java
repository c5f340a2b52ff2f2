/*
 * Lets the user pick a group from a list whose first row always creates a new group and whose
 * other rows are existing group names. The header shows the current group name. Choosing any
 * enabled row notifies the overlay, and getSelectedGroup then either returns the chosen name or
 * opens a text-input dialog for a new one. While that dialog is open, key modifier 2 is set, and
 * both the OK path and the cancel path clear it. Step results from the base draw move the overlay
 * back or forward.
 */
package com.belrivio.pp.osd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.menu.OsdMenu;
import com.belrivio.pp.menu.items.MenuItem;

import java.util.ArrayList;

public class GroupSelectMenu extends OsdMenu {
    public GroupSelectMenu(PlayerOverlayView p) {
        // The window background is used only for the split theme. Otherwise it is transparent.
        super(p, 0f, 0f, 0f, 0f, ThemeManager.isSplit() ? ThemeManager.windowBg : Color.TRANSPARENT, ThemeManager.selectionBg, ThemeManager.rolloverBg);

        if (PlayerOverlayView.rtlLayout) {
            setItemInsets(ThemeManager.insets(1f, 1f, 1f, 0f));
            setInsets(ThemeManager.insets(1f, 1f, 1f, 0f));
        } else {
            setItemInsets(ThemeManager.insets(1f, 0f, 1f, 1f));
            setInsets(ThemeManager.insets(1f, 0f, 1f, 1f));
        }

        MenuItem label = new MenuItem();
        label.background = ThemeManager.windowTitleBg;
        label.textColor = ThemeManager.windowTitle;
        label.alignment = 1;
        setHeader(label);
    }

    /**
     * Reuses the header MenuItem created in the constructor, and passes it to setHeader again
     * after changing its title.
     */
    private void setLabel(String label) {
        MenuItem lb = (MenuItem) header;
        lb.title = label;
        setHeader(lb);
    }

    private void showNewGroupDialog() {
        // Set before the dialog opens. The OK listener and the cancel listener each clear it.
        MainActivity.instance.setKeyModifier(2, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
        builder.setTitle(MainActivity.appContext.getString(R.string.text_add_into_a_new_group));

        final EditText et = new EditText(MainActivity.instance);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setSingleLine();
        builder.setView(et);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is trimmed, and a blank name is ignored, but the modifier is still
                // cleared.
                String groupName = et.getText().toString().trim();
                if (!TextUtils.isEmpty(groupName)) {
                    overlay.onGroupChosen(groupName, false);
                }
                MainActivity.instance.setKeyModifier(2, false);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() fires the OnCancelListener below, so the Cancel button clears the
                // modifier the same way a back press does.
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MainActivity.instance.setKeyModifier(2, false);
            }
        });
        builder.show();
    }

    /**
     * A null group clears the label. Otherwise the label shows the group and the first row with an
     * equal title is selected, and with no match the selection stays unchanged. idx counts every
     * row, including the new-group row at index 0.
     */
    public void selectGroup(String group) {
        if (group == null) {
            setLabel("");
        } else {
            setLabel(group);
            ArrayList<MenuEntry> list = getItems();
            if (list != null) {
                int idx = 0;
                for (MenuEntry m : list) {
                    if (m instanceof MenuItem) {
                        if (group.equals(((MenuItem) m).title)) {
                            setSelection(idx);
                            break;
                        }
                    }
                    idx++;
                }
            }
        }
    }

    @Override
    public int[] draw(Canvas canvas) {
        int[] selection = super.draw(canvas);

        if (selection != null) {
            // A chosen row that is enabled notifies the overlay with a null name and no flag.
            if (selection[0] >= 0 && isItemEnabled(selection[0])) {
                overlay.onGroupChosen(null, false);
            }
            // A fifth result value of 2 steps the overlay back by one, and 1 steps it forward.
            if (selection[4] == 2) {
                overlay.stepBack(false, 1);
            } else if (selection[4] == 1) {
                overlay.stepForward(false, 1);
            }
        }

        return selection;
    }

    /**
     * The new-group row is always added first, so index 0 is reserved for it. Group names follow
     * in the given order, and duplicates are kept.
     */
    public void setGroups(ArrayList<String> groups) {
        ArrayList<MenuEntry> ml = new ArrayList<MenuEntry>((groups == null ? 0 : groups.size()) + 1);

        MenuItem m = new MenuItem();
        m.textColor = ThemeManager.windowItem;
        m.title = MainActivity.appContext.getString(R.string.text_add_into_a_new_group);
        m.icon = ThemeManager.getIcon(2315);
        ml.add(m);

        if (groups != null) {
            for (String s : groups) {
                m = new MenuItem();
                m.textColor = ThemeManager.windowItem;
                m.title = s;
                ml.add(m);
            }
        }

        setItems(ml);
        // A new list clears the label until selectGroup sets it.
        setLabel("");
    }

    public void resetGroups() {
        setItems(null);
        setLabel("");
    }

    /**
     * Index 0 opens the new-group dialog and returns null. In that case the name reaches the
     * overlay later through onGroupChosen from the OK handler. Any other MenuItem row returns its
     * title.
     */
    public String getSelectedGroup() {
        if (getSelectedIndex() == 0) {
            showNewGroupDialog();
        } else {
            MenuEntry m = getSelectedItem();
            if (m instanceof MenuItem) {
                return ((MenuItem) m).title;
            }
        }
        return null;
    }
}
