/*
 * Shows the programme guide for one channel: a header with the selected programme's title, time
 * range and progress, an optional description box, and up to fifteen programme rows. State lives
 * in a private copy of the channel, in selectedTime (0 when no programme has been browsed to), in
 * selectedProgram and in pendingAction. setChannel, moveSelection and seekProgram change only that
 * state. Each draw first calls refreshInfo, which runs updateSelection and rebuilds the header and
 * items only when an action is pending, and then resets pendingAction to -100. Taps and scroll
 * results from the base draw are turned back into relative seeks or into next and previous moves.
 */
package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.epg.EpgEntry;
import com.belrivio.pp.epg.EpgManager;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.menu.OsdMenu;
import com.belrivio.pp.menu.items.OsdEpgItem;
import com.belrivio.pp.menu.items.OsdProgressBar;
import com.belrivio.pp.menu.items.OsdTextBox;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class EpgListMenu extends OsdMenu {
    private OsdProgressBar progressBar = null;
    private OsdTextBox descriptionItem = null;
    /**
     * Three line steps tall. It is used both for the description box bounds and for its text size.
     */
    private float descriptionHeight = PlayerOverlayView.lineStep * 3;
    /**
     * Together with stopTime, holds the header programme's time range. Both are 0 when unknown,
     * and then no progress is shown.
     */
    private long startTime = 0;
    private long stopTime = 0;
    /**
     * A private copy made in setChannel, so selectAt moves only this menu's selection.
     */
    private Channel epgSource = null;
    /**
     * The programme seen by the last updateSelection, used to detect when the selected programme
     * changes.
     */
    private EpgEntry selectedProgram = null;
    /**
     * -100 means nothing is pending, and refreshInfo returns to this value after each rebuild
     * pass.
     */
    private int pendingAction = -100;//-1 - clear, 2 - refill, 3 - refresh_highlight
    /**
     * 0 means no browsed time. The header progress and the plain selected-row background are used
     * only in that case.
     */
    private long selectedTime = 0;
    private SimpleDateFormat timeFormat = null;
    /**
     * The position of the active programme among the programme rows, or -1 when no rows were
     * built. draw subtracts it from a tapped row to get a relative seek.
     */
    private int scrollOffset = -1;

    public EpgListMenu(PlayerOverlayView p) {
        super(p, 0f, 0f, 0f, 0f, ThemeManager.isSplit() ? ThemeManager.windowBg : Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT);
        if (PlayerOverlayView.use24HourClock) {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        } else {
            DateFormatSymbols fs = new DateFormatSymbols(Locale.getDefault());
            fs.setAmPmStrings(new String[]{"am", "pm"});
            timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            timeFormat.setDateFormatSymbols(fs);
        }

        if (PlayerOverlayView.rtlLayout) {
            setItemInsets(ThemeManager.insets(1f, 1f, 1f, 0f));
            setInsets(ThemeManager.insets(1f, 1f, 1f, 0f));
        } else {
            setItemInsets(ThemeManager.insets(1f, 0f, 1f, 1f));
            setInsets(ThemeManager.insets(1f, 0f, 1f, 1f));
        }
        setHighlightEnabled(false);
        setShowSelection(false);

        progressBar = new OsdProgressBar();
        progressBar.background = ThemeManager.windowTitleBg;
        progressBar.titleColor = ThemeManager.windowTitle;
        progressBar.timeColor = ThemeManager.epgTime;
        progressBar.showProgress = true;
        progressBar.titleStyle = 302;
        progressBar.timeStyle = 303;
        progressBar.setMarquee(true, 2000, 2000);
        setHeader(progressBar);

        descriptionItem = new OsdTextBox();
        descriptionItem.autoScroll = true;
        descriptionItem.textColor = ThemeManager.windowItem;
        // For example, lineStep 0.05 gives a height of 0.15, and paddings of 0.01 each give (0.15
        // - 0.04) / 5 = 0.022.
        descriptionItem.textSize = (descriptionHeight - (descriptionItem.getPadding()[0] + descriptionItem.getPadding()[2] + 0.02f)) / 5f;
        descriptionItem.textStyle = 301;
    }

    /**
     * Moves the browsed time by offset programmes from the current one. For example, currentIndex
     * 5 with offset -1 selects programme 4's start time, while a target outside the list leaves
     * selectedTime unchanged.
     */
    private void seekProgram(int offset) {
        if (offset == 0) return;

        // Syncs currentIndex with selectedTime first, so the offset counts from the programme that
        // is actually selected.
        updateSelection();
        if (epgSource != null && epgSource.currentIndex >= 0 && epgSource.epg.programmes.size() > 0) {
            offset = epgSource.currentIndex + offset;
            if (offset >= 0 && offset < epgSource.epg.programmes.size()) {
                selectedTime = epgSource.epg.programmes.get(offset).start;
            }
        }
    }

    private void refreshInfo() {
        // A return of 1 means the programme has not changed. A highlight refresh (pendingAction 3)
        // is then still allowed to rebuild the rows.
        boolean highlightOnly = updateSelection() == 1;
        // With nothing pending, the current header and items are kept as they are.
        if (pendingAction == -100) return;

        // Reset here and set again only when programme rows are built below.
        scrollOffset = -1;
        if (pendingAction == -1) {
            startTime = stopTime = 0;
            progressBar.timeText = null;
            progressBar.title = null;
            setHeader(progressBar);
            setItems(null);
        } else if (pendingAction == 2 || (highlightOnly && pendingAction == 3)) {
            // A time range is shown only when both ends are known.
            if (epgSource.currentEpg.start != 0 && epgSource.currentEpg.stop != 0) {
                startTime = epgSource.currentEpg.start;
                stopTime = epgSource.currentEpg.stop;
                progressBar.timeText = timeFormat.format(startTime) + " - " + timeFormat.format(stopTime);
            } else {
                startTime = stopTime = 0;
                progressBar.timeText = null;
            }
            progressBar.title = epgSource.currentEpg.title;
            setHeader(progressBar);

            String description = null;
            if (PlayerOverlayView.rtlLayout) {
                if (epgSource.currentEpg.category != null) {
                    description = "\u202b{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ": }\u202c" + epgSource.currentEpg.category;
                }
                if (epgSource.currentEpg.description != null) {
                    description = (description == null ? "" : (description + '\n')) + '\u202B' + '{' + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ": }\u202c" + epgSource.currentEpg.description;
                }
            } else {
                if (epgSource.currentEpg.category != null) {
                    description = '{' + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ":} " + epgSource.currentEpg.category;
                }
                if (epgSource.currentEpg.description != null) {
                    description = (description == null ? "" : (description + '\n')) + '{' + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ":} " + epgSource.currentEpg.description;
                }
            }
            descriptionItem.text = description;

            // Room for fifteen programme rows, plus one for the description when there is one.
            ArrayList<MenuEntry> menuList = new ArrayList<MenuEntry>((description == null ? 0 : 1) + 15);
            int offset;
            if (description != null) {
                menuList.add(descriptionItem);
            }
            if (epgSource.epg != null && epgSource.epg.programmes != null && epgSource.currentIndex >= 0) {
                // The list starts one programme before the current one, so the previous programme
                // stays visible. For example, currentIndex 7 gives rows 6 to 20, activeOffset 7
                // and scrollOffset 1, while currentIndex 0 gives scrollOffset 0.
                offset = epgSource.currentIndex > 0 ? epgSource.currentIndex - 1 : epgSource.currentIndex;
                int activeOffset = offset + (epgSource.currentIndex > 0 ? 1 : 0);
                scrollOffset = activeOffset - offset;
                boolean epgDb = EpgManager.isEnabled();
                for (int idx = offset; idx < offset + 15 && idx < epgSource.epg.programmes.size(); idx++) {
                    // Programmes with no start time get no row.
                    if (epgSource.epg.programmes.get(idx).start == 0) continue;
                    OsdEpgItem epgItem = new OsdEpgItem();
                    epgItem.setMarquee(false, 0, 0);
                    // The active row is highlighted with a different background while a browsed
                    // time is set.
                    epgItem.background = idx == activeOffset ? (selectedTime == 0 ? ThemeManager.epgProgrammeSelectedBg : ThemeManager.epgProgrammeShiftedSelectedBg) : Color.TRANSPARENT;
                    epgItem.titleColor = ThemeManager.windowItem;
                    epgItem.timeColor = ThemeManager.epgTime;
                    epgItem.timeText = timeFormat.format(epgSource.epg.programmes.get(idx).start);
                    epgItem.title = epgSource.epg.programmes.get(idx).title;
                    epgItem.titleStyle = 302;
                    epgItem.timeStyle = 303;
                    // The extra icon is added only when EpgManager is enabled and reports this
                    // programme as scheduled for the channel.
                    if (epgDb && EpgManager.isScheduled(epgSource.epg.programmes.get(idx), epgSource)) {
                        ArrayList<Bitmap> icons = new ArrayList<>();
                        icons.add(ThemeManager.getIcon(3003));
                        epgItem.setIcons(icons);
                    }
                    menuList.add(epgItem);
                }
            }
            setItems(menuList);
        }

        // Cleared after every pass, so the next draw rebuilds only if something new is requested.
        pendingAction = -100;
    }

    /**
     * Selects the programme at selectedTime in the channel copy and compares it with
     * selectedProgram. It returns 0 when there is still no programme, -1 when one was lost, 1 when
     * it is unchanged and 2 when a new one was chosen. It records -1 and 2 in pendingAction. The
     * first call with a programme returns 2, because equals with null is false.
     */
    private int updateSelection() {
        int action;
        if (epgSource != null)
            epgSource.selectAt(selectedTime);

        if (epgSource == null || epgSource.currentEpg == null) {
            if (selectedProgram == null) {
                return 0;
            } else {
                action = -1;
                selectedProgram = null;
            }
        } else if (epgSource.currentEpg.equals(selectedProgram)) {
            return 1;
        } else {
            action = 2;
            selectedProgram = epgSource.currentEpg;
        }
        pendingAction = action;
        return action;
    }

    /**
     * A null channel clears both the source and the browsed time. A channel with a different guide
     * returns to no browsed time, while the same guide keeps it and requests a highlight refresh.
     */
    public void setChannel(Channel chn) {
        if (chn == null) {
            selectedTime = 0;
            epgSource = null;
        } else {
            if (!chn.hasSameEpg(epgSource)) {
                selectedTime = 0;
            } else {
                pendingAction = 3;
            }
            epgSource = new Channel(chn);
        }
    }

    @Override
    public int[] draw(Canvas canvas) {
        // Brings the header and items up to date before the base class draws them.
        refreshInfo();
        // The fraction is (now - start) / (stop - start). For example, a programme from 10:00 to
        // 11:00 at 10:15 gives 0.25. Otherwise the value is -1 while browsing or when the times
        // are unknown or equal.
        progressBar.setProgress((stopTime != 0 && startTime != 0 && startTime != stopTime && selectedTime == 0) ? ((float) (System.currentTimeMillis() - startTime)) / ((float) (stopTime - startTime)) : -1f);
        int[] selection = super.draw(canvas);
        if (selection != null) {
            // A result with no row uses its second value: above 200 moves to the next programme,
            // and from 101 to 200 moves to the previous one.
            if (selection[0] == -1) {
                if (selection[1] > 200) {
                    moveSelection(1);
                } else if (selection[1] > 100) {
                    moveSelection(2);
                }
            } else {
                int row = selection[0];
                // The description box occupies row 0, so it is skipped to get the position among
                // the programme rows.
                if (items.get(0) instanceof OsdTextBox) {
                    row--;
                }
                // With scrollOffset 1, tapping row 0 seeks -1 and tapping row 2 seeks +1. Tapping
                // the active row seeks 0, which does nothing.
                if (scrollOffset >= 0 && row >= 0) {
                    seekProgram(row - scrollOffset);
                }
            }
        }
        return selection;
    }

    /**
     * The description box is descriptionHeight tall and each programme row is one line step. With a
     * description, item 2 starts at titleHeight + descriptionHeight + lineStep.
     */
    @Override
    public void layoutItems() {
        if (items != null && items.size() > 0) {
            boolean hasDescription = false;

            for (int idx = 0; idx < items.size(); idx++) {
                // The description is recognised only as the first item, which is where refreshInfo
                // puts it.
                if (idx == 0 && items.get(idx) instanceof OsdTextBox) {
                    items.get(0).setBounds(menuX, menuY + titleHeight, menuWidth, descriptionHeight);
                    hasDescription = true;
                } else {
                    items.get(idx).setBounds(menuX, menuY + titleHeight + (hasDescription ? (descriptionHeight + PlayerOverlayView.lineStep * (idx-1)) : (PlayerOverlayView.lineStep * idx)), menuWidth, PlayerOverlayView.lineStep);
                }
            }
        }
    }

    /**
     * Direction 0 returns to no browsed time, 1 selects the next programme and 2 the previous one.
     * Any other value is ignored.
     */
    public void moveSelection(int direction) {
        long newTime = 0;
        switch (direction) {
            case 0:
                newTime = 0;
                break;
            case 1:
                updateSelection();
                // Returns without changing anything when there is no channel, no current programme
                // or an empty list.
                if (epgSource == null || epgSource.currentIndex < 0 || epgSource.epg.programmes.size() <= 0) return;
                // At the last programme there is no next one, so the time stays as it is.
                if (epgSource.currentIndex >= epgSource.epg.programmes.size()-1) return;
                newTime = epgSource.epg.programmes.get(epgSource.currentIndex + 1).start;
                break;
            case 2:
                updateSelection();
                if (epgSource == null || epgSource.currentIndex < 0 || epgSource.epg.programmes.size() <= 0) return;
                // At the first programme there is no previous one.
                if (epgSource.currentIndex <= 0) return;
                newTime = epgSource.epg.programmes.get(epgSource.currentIndex - 1).start;
                break;
            default:
                return;
        }
        // Moving between live and browse time redraws the active row's background.
        if ((newTime == 0) != (selectedTime == 0))
            pendingAction = 3;
        selectedTime = newTime;
    }

    /**
     * draw sets the progress again on every pass, so a value set here lasts only until the next
     * draw.
     */
    public void setProgress(int value) {
        if (progressBar != null)
            progressBar.setProgress(value);
    }

    /**
     * True while a browsed time is set, instead of following the current programme.
     */
    public boolean hasSelectedTime() {
        return selectedTime != 0;
    }

    /**
     * Runs updateSelection, so it may also queue a rebuild. It returns the programme only when one
     * is selected, and otherwise null.
     */
    public EpgEntry getSelectedProgram() {
        int state = updateSelection();
        return (state == 1 || state == 2) && epgSource != null ? epgSource.currentEpg : null;
    }
}
