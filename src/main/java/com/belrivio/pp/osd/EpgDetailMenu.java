/*
 * Shows the full details of one programme guide entry as a scrollable window. Its title is the
 * header, followed by rows for channel, start, stop and category, and then a text box for the
 * description. The items are created on the first setEpgInfo call and reused afterwards, and each
 * call only refreshes their text and rebuilds the item list. layoutItems gives every row one line
 * of height except the last one, which gets descriptionHeight. draw closes the window through the
 * overlay when the base draw result asks for it.
 */
package com.belrivio.pp.osd;

import android.graphics.Canvas;
import android.graphics.Color;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.epg.EpgEntry;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.menu.OsdMenu;
import com.belrivio.pp.menu.items.MenuItem;
import com.belrivio.pp.menu.items.OptionItem;
import com.belrivio.pp.menu.items.OsdTextBox;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class EpgDetailMenu extends OsdMenu {
    /**
     * Three line steps tall. It is shared by the description box layout and by the text size
     * computed for that box.
     */
    public static final float descriptionHeight = PlayerOverlayView.lineStep * 3;
    private MenuItem titleItem = null;
    private OptionItem startItem = null;
    private OptionItem stopItem = null;
    private OptionItem channelItem = null;
    private OptionItem categoryItem = null;
    private OsdTextBox descriptionItem = null;
    /**
     * Chosen once in the constructor from the clock setting and used for both the start and stop
     * values.
     */
    private SimpleDateFormat dateFormat = null;

    public EpgDetailMenu(PlayerOverlayView p, float x, float y, float width, float height) {
        super(p, x, y, width, height, ThemeManager.windowBg, Color.TRANSPARENT, Color.TRANSPARENT);
        if (PlayerOverlayView.use24HourClock) {
            // Locale.US fixes the digits and separators: the pattern prints a two-digit day and
            // month, a four-digit year, then a 24-hour time.
            dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        } else {
            // In 12-hour mode the default locale's symbols are used, but AM/PM is forced to
            // lowercase, so a start at 14:30 prints its time as "02:30 pm".
            DateFormatSymbols fs = new DateFormatSymbols(Locale.getDefault());
            fs.setAmPmStrings(new String[]{"am", "pm"});
            dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm a", Locale.US);
            dateFormat.setDateFormatSymbols(fs);
        }

        setShowSelection(false);
        setFramed(!ThemeManager.isSplit());
        setScrollable(true);
        setFocusedRow(-1);
    }

    /**
     * Both info and channel must be non-null, because their fields are read without checks. The
     * list is rebuilt in a fixed order, and layoutItems depends on the description box being the
     * last entry.
     */
    public void setEpgInfo(EpgEntry info, Channel channel) {
        if (titleItem == null) {
            titleItem = new MenuItem();
            titleItem.background = ThemeManager.windowTitleBg;
            titleItem.textColor = ThemeManager.windowTitle;
            titleItem.alignment = 1;
            titleItem.setMarquee(true, 2000, 2000);

        }
        // The header item is reused, so only its title changes between calls.
        titleItem.title = info.title;
        setHeader(titleItem);

        if (channelItem == null) {
            channelItem = new OptionItem();
            channelItem.textColor = ThemeManager.windowItem;
            channelItem.valueColor = ThemeManager.windowItem;
            channelItem.setLabelWidth(0.4f);
            channelItem.setValueMarquee(true, 2000, 2000);
        }
        channelItem.title = MainActivity.appContext.getString(R.string.osd_epg_info_window_channel);
        // The value is wrapped in a one-element array, because an option row takes its values as
        // an array.
        channelItem.values = new String[]{channel.name};

        if (startItem == null) {
            startItem = new OptionItem();
            startItem.textColor = ThemeManager.windowItem;
            startItem.valueColor = ThemeManager.windowItem;
            startItem.setLabelWidth(0.4f);
            startItem.setValueMarquee(true, 2000, 2000);
        }
        startItem.title = MainActivity.appContext.getString(R.string.osd_epg_info_window_start);
        // A start of 0 means the time is unknown, so an empty value is shown instead of a
        // formatted epoch time.
        startItem.values = new String[]{info.start == 0 ? "" : dateFormat.format(info.start)};

        if (stopItem == null) {
            stopItem = new OptionItem();
            stopItem.textColor = ThemeManager.windowItem;
            stopItem.valueColor = ThemeManager.windowItem;
            stopItem.setLabelWidth(0.4f);
            stopItem.setValueMarquee(true, 2000, 2000);
        }
        stopItem.title = MainActivity.appContext.getString(R.string.osd_epg_info_window_stop);
        // The stop value follows the same rule: 0 shows as an empty value.
        stopItem.values = new String[]{info.stop == 0 ? "" : dateFormat.format(info.stop)};

        if (categoryItem == null) {
            categoryItem = new OptionItem();
            categoryItem.textColor = ThemeManager.windowItem;
            categoryItem.valueColor = ThemeManager.windowItem;
            categoryItem.setLabelWidth(0.4f);
            categoryItem.setValueMarquee(true, 2000, 2000);
        }
        categoryItem.title = MainActivity.appContext.getString(R.string.osd_epg_info_window_category);
        // A null category shows as an empty value, so the row stays in place.
        categoryItem.values = new String[]{info.category == null ? "" : info.category};

        if (descriptionItem == null) {
            descriptionItem = new OsdTextBox();
            descriptionItem.textColor = ThemeManager.windowItem;
            // Computed once, giving about four lines in a box of descriptionHeight. For example,
            // lineStep 0.05 gives descriptionHeight 0.15, and paddings of 0.01 each give (0.15 - 0.04)
            // / 4 = 0.0275.
            descriptionItem.textSize = (descriptionHeight - (descriptionItem.getPadding()[0] + descriptionItem.getPadding()[2] + 0.02f)) / 4f;
        }
        // The description is assigned as it is on every call, while the text size computed above
        // is kept from the first call.
        descriptionItem.text = info.description;

        // Capacity 5 matches the four option rows plus the description box.
        ArrayList<MenuEntry> menuList = new ArrayList<MenuEntry>(5);
        menuList.add(channelItem);
        menuList.add(startItem);
        menuList.add(stopItem);
        menuList.add(categoryItem);
        menuList.add(descriptionItem);
        setItems(menuList);
    }

    @Override
    public int[] draw(Canvas canvas) {
        // The base class draws the items and returns the interaction result, which may be null.
        int[] selection = super.draw(canvas);

        if (selection != null) {
            // A positive fourth element of the result closes the programme guide info through the
            // overlay. The same result is still returned to the caller.
            if (selection[3] > 0) {
                overlay.closeEpgInfo();
            }
        }

        return selection;
    }

    @Override
    public void layoutItems() {
        // Before setEpgInfo has been called there are no items, so layout does nothing.
        if (items != null) {
            for (int idx = 0; idx < items.size(); idx++) {
                // Rows stack by lineHeight below the title. With five items, the description
                // starts at titleHeight + 4 * lineHeight and is descriptionHeight tall.
                items.get(idx).setBounds(menuX, menuY + titleHeight + idx*lineHeight, menuWidth, idx == items.size()-1 ? descriptionHeight : lineHeight);
            }
        }
    }
}
