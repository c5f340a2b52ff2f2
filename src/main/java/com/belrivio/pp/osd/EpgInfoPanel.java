/*
 * Shows a programme's category and description in one auto-scrolling text box. The panel sits
 * inside side-dependent insets and is sized to a given width. setInfo builds a labelled string
 * from whichever fields are present. It wraps each label in right-to-left embedding marks when the
 * layout is right-to-left, and then refreshes the box.
 */
package com.belrivio.pp.osd;

import android.graphics.Color;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.epg.EpgEntry;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.menu.OsdMenu;
import com.belrivio.pp.menu.items.OsdTextBox;

import java.util.ArrayList;

public class EpgInfoPanel extends OsdMenu {
    private OsdTextBox infoItem = null;

    public EpgInfoPanel(PlayerOverlayView p, float width) {
        super(p, 0f, 0f, 0f, 0f, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT);

        // The insets are mirrored: right-to-left layouts use the opposite horizontal side from
        // left-to-right layouts.
        if (PlayerOverlayView.rtlLayout) {
            setInsets(ThemeManager.insets(1f, 1f, 1f, 0f));
        } else {
            setInsets(ThemeManager.insets(1f, 0f, 1f, 1f));
        }
        setSize(width);

        infoItem = new OsdTextBox();
        infoItem.autoScroll = true;
        infoItem.textColor = ThemeManager.windowItem;
        // The text size scales with the panel width. For example, a width of 0.3 with paddings of
        // 0.01 each gives (0.3 - 0.04) / 7 ≈ 0.0371.
        infoItem.textSize = (width - (infoItem.getPadding()[0] + infoItem.getPadding()[2] + 0.02f)) / 7f;
        infoItem.textStyle = 401;

        ArrayList<MenuEntry> menuList = new ArrayList<MenuEntry>(1);
        menuList.add(infoItem);

        setItems(menuList);
    }

    /**
     * A null info, or an entry with neither a category nor a description, leaves the box with
     * empty text.
     */
    public void setInfo(EpgEntry info) {
        String label = null;

        if (info != null) {
            if (PlayerOverlayView.rtlLayout) {
                if (info.category != null) {
                    // U+202B starts a right-to-left embedding and U+202C ends it, so the braced
                    // label and its colon stay together while the category value follows outside
                    // the embedding.
                    label = "\u202b{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ": }\u202c" + info.category;
                }
                if (info.description != null) {
                    // When a category line exists, the description is added after a newline.
                    // Otherwise it becomes the first line.
                    label = (label == null ? "" : (label + '\n')) + '\u202B' + '{' + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ": }\u202c" + info.description;
                }
            } else {
                if (info.category != null) {
                    // In left-to-right layouts the space goes after the closing brace instead of
                    // inside it.
                    label = '{' + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ":} " + info.category;
                }
                if (info.description != null) {
                    label = (label == null ? "" : (label + '\n')) + '{' + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ":} " + info.description;
                }
            }
        }

        // The box never receives a null text.
        if (label == null) {
            label = "";
        }
        infoItem.text = label;
        // The box is refreshed after every text change, so it shows the new text.
        infoItem.refresh();
    }
}
