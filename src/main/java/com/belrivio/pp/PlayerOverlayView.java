package com.belrivio.pp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.ValueCallback;
import android.widget.EditText;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.archive.ArchiveUtils;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.channels.ChannelArranger;
import com.belrivio.pp.channels.ChannelFilter;
import com.belrivio.pp.epg.CatchupSettings;
import com.belrivio.pp.epg.ChannelMatcher;
import com.belrivio.pp.epg.EpgEntry;
import com.belrivio.pp.epg.EpgManager;
import com.belrivio.pp.logo.LogoResolver;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.menu.OsdDialog;
import com.belrivio.pp.menu.OsdMenu;
import com.belrivio.pp.menu.items.MenuItem;
import com.belrivio.pp.menu.items.OptionItem;
import com.belrivio.pp.menu.items.OsdTextBox;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.osd.ConfirmMenu;
import com.belrivio.pp.osd.EpgDetailMenu;
import com.belrivio.pp.osd.EpgInfoPanel;
import com.belrivio.pp.osd.EpgListMenu;
import com.belrivio.pp.osd.FileBrowser;
import com.belrivio.pp.osd.GroupSelectMenu;
import com.belrivio.pp.osd.InfoBar;
import com.belrivio.pp.osd.OsdOptionsMenu;
import com.belrivio.pp.osd.PlayerMenu;
import com.belrivio.pp.osd.ThemeInfoBar;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.player.PlayerEventListener;
import com.belrivio.pp.series.ListItem;
import com.belrivio.pp.series.SeriesInfoParser;
import com.belrivio.pp.series.SeriesProvider;
import com.belrivio.pp.series.UrlReader;
import com.belrivio.pp.util.FileDownloader;
import com.belrivio.pp.widget.Metric;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The player screen's overlay: the splash, the channel list, the menus, the EPG views and the
 * info bar are drawn on its canvas, in fractions of the canvas size.
 */
public class PlayerOverlayView extends View implements PlayerEventListener {
    /** Right-to-left layout of the OSD. */
    public static boolean rtlLayout = false;
    public static boolean use24HourClock = true;
    /** Height of one list row as a fraction of the canvas height. */
    public static float lineStep;
    /** Time of the last successful PIN entry in ms; 0 forces a new check. */
    public static long lastPinCheck = 0;

    static {
        // 0.0625 is 1/16, so 16 rows fill the canvas height.
        lineStep = 0.0625F;
    }

    /** Redraw interval while the overlay is shown, in ms. */
    private static final int FRAME_MS = 40;

    // Actions of the main menu's rows.
    private static final int MAIN_CHANNELS = 1;
    private static final int MAIN_VOD = 2;
    private static final int MAIN_SERIES = 3;
    private static final int MAIN_FILES = 4;
    private static final int MAIN_SETTINGS = 5;
    private static final int MAIN_EXIT = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final InfoBar infoBar;
    /** The channel list window and its title row. */
    final OsdMenu channelList;
    /**
     * The channel list's header; fillList and fillItems set its title in place.
     */
    private final MenuItem listTitle = titleRow(null);
    /** The window open over the list (main menu, channel menu, files, a question), or null. */
    OsdMenu menu = null;
    /** The main menu while it is the open window. */
    private OsdDialog mainMenu = null;

    /**
     * While set, onDraw shows only the splash and keys other than volume and media go to the
     * activity.
     */
    boolean splash = false;
    /** Progress of the running load in percent; 0 when none runs. */
    private float progress = 0;
    /** True while an update pass runs. */
    private boolean busy = false;
    private String noticeTitle = null, noticeText = null;
    private long noticeEndMs = 0;

    /** The channels and playlists of the last setChannels, and the VOD list. */
    private ArrayList<Channel> channels = null;
    private ArrayList<ChannelItem> playlists = null;
    private ArrayList<Channel> vodChannels = null;
    /** True when the list window shows the VOD list instead of the channels. */
    private boolean showingVod = false;
    boolean listVisible = false;
    /** The group folder open in the list; null shows the top level. */
    private String openGroup = null;
    /** EPG beside the list: on or off through the channel menu. */
    boolean epgVisible = true;
    /** The EPG list beside the channel list, the channel it shows, and whether keys go to it. */
    private final EpgListMenu epgList;
    private Channel epgChannel = null;
    private boolean epgFocused = false;
    /** The details view's panel beside the list and the programme it shows. */
    private final EpgInfoPanel epgInfo;
    /**
     * The programme last given to epgInfo.
     */
    private EpgEntry infoProgramme = null;
    /** The clock's corner (array_clock_position_values), null when no clock is shown, its text size and format. */
    private String clockPosition = null;
    private float clockScale = 1f;
    private SimpleDateFormat clockFormat;

    public PlayerOverlayView(Context context) {
        super(context);
        // Read before readClock, whose format depends on it.
        use24HourClock = DateFormat.is24HourFormat(context);
        rtlLayout = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        readClock();
        // MainActivity.instance.player must exist before the info bar and the preview ratios are
        // set.
        infoBar = new ThemeInfoBar(MainActivity.instance.player);
        infoBar.initBar();
        // The list ends at 0.47 of the width, before the EPG list, info panel and side lists at
        // 0.5. applyView widens it to 0.9 for the table, up to their right edge at 0.95.
        channelList = new OsdMenu(this, 0.05f, 0.08f, 0.42f, 0.84f, ThemeManager.useAccentBackground() ? ThemeManager.windowAccentBg : ThemeManager.windowBg, ThemeManager.selectionBg, ThemeManager.rolloverBg);
        channelList.setScrollable(true);
        channelList.setHeader(listTitle);
        epgList = new EpgListMenu(this);
        epgList.setLayout(0.5f, 0.08f, 0.45f, 0.84f);
        epgInfo = new EpgInfoPanel(this, 0.3f);
        epgInfo.setLayout(0.5f, 0.08f, 0.3f, 0.84f);
        // the preview beside the list: 16:9 in the lower part of the EPG list's place
        MainActivity.instance.player.setVideoRatios(new Metric(0.45f, 0f), 0.45f, new Metric(0.5f, 0f), 0.92f, 0f);
    }

    private static MenuItem titleRow(String title) {
        MenuItem item = new MenuItem();
        item.title = title;
        item.textColor = ThemeManager.windowTitle;
        item.background = ThemeManager.windowTitleBg;
        item.alignment = 1;
        // Not selectable, so only the rows below it are chosen.
        item.selectable = false;
        return item;
    }

    private static MenuItem row(String title, int action) {
        MenuItem item = new MenuItem();
        item.title = title;
        item.textColor = ThemeManager.windowItem;
        item.alignment = rtlLayout ? 2 : 0;
        item.action = action;
        return item;
    }

    private String text(int id) {
        return getContext().getString(id);
    }

    /**
     * Fills the list window from the channels (or the VOD list): with groups as folders, the top
     * level holds a row per group and the channels without one. The row of select is selected, or
     * with null the row that was selected before.
     */
    private void fillList(Channel select) {
        // A ListItem in the window takes the place of the channels.
        if (listItem != null) {
            fillItems();
            return;
        }
        // The old index stays when no row matches select.
        int index = channelList.getSelectedIndex();
        if (select == null)
            select = selectedChannel();
        ArrayList<Channel> source = showingVod ? vodChannels : channels;
        // Groups as folders apply to channels only, never to the VOD list.
        boolean folders = !showingVod && MainActivity.prefs.getBoolean("pref_key_show_channels_groups_as_folders", false);
        ArrayList<MenuEntry> rows = new ArrayList<MenuEntry>();
        ArrayList<String> groups = new ArrayList<String>();
        if (source != null) {
            for (Channel ch : source) {
                // The filter comes before grouping, so a group with no favourite gets no folder
                // row.
                if (favoritesOnly && !ch.favorite)
                    continue;
                // Each group title gets one folder row at the place of its first channel; channels
                // without a group stay on the top level.
                if (folders && openGroup == null && ch.groupTitle != null) {
                    if (groups.contains(ch.groupTitle))
                        continue;
                    groups.add(ch.groupTitle);
                    // The folder row is a new Channel with isGroup set, not one of the list.
                    Channel group = new Channel();
                    group.isGroup = true;
                    group.name = ch.groupTitle;
                    ch = group;
                } else if (folders && openGroup != null && !openGroup.equals(ch.groupTitle))
                    continue;
                // A number only for numbered channels, e.g. 5 and "News" give "5. News".
                MenuItem item = row(ch.number > 0 && !ch.isGroup ? ch.number + ". " + ch.name : ch.name, 0);
                viewRow(item, ch);
                // a logo file in the logos dir is read once it is there
                if (ch.logoImage == null && ch.logo != null && FileDownloader.getLogosDir() != null)
                    ch.logoImage = BitmapFactory.decodeFile(FileDownloader.getLogosDir() + File.separator + ch.logo);
                item.icon = ch.isGroup ? ThemeManager.getIcon(0x3f1) : ch.logoImage;
                item.tag = ch;
                rows.add(item);
            }
        }
        listTitle.title = showingVod ? text(R.string.osd_main_menu_vod) : openGroup != null ? openGroup
                : text(folders ? R.string.osd_channels_window_groups : R.string.osd_channels_window_channels);
        channelList.setItems(rows);
        for (int i = 0; i < rows.size(); i++) {
            // The first row matching select wins.
            if (((Channel) ((MenuItem) rows.get(i)).tag).matches(select)) {
                index = i;
                break;
            }
        }
        // The index is clamped to the new rows; an empty list gives -1.
        channelList.setSelection(Math.min(index, rows.size() - 1));
    }

    /** The channel (or group) of the selected list row, or null. */
    private Channel selectedChannel() {
        MenuEntry entry = channelList.getSelectedItem();
        return entry == null ? null : (Channel) ((MenuItem) entry).tag;
    }

    /**
     * closeMenu comes last, so the list takes the keys.
     */
    private void showList(boolean vod) {
        showingVod = vod;
        openGroup = null;
        applyView();
        fillList(null);
        listVisible = true;
        closeMenu();
    }

    /** Plays the channel through the program's player and shows it in the info bar. */
    private void play(Channel ch) {
        MainActivity.instance.player.play(ch);
        infoBar.setItem(ch);
        infoBar.onModeChanged(3, 0);
        // Playing hides the list.
        listVisible = false;
    }

    /** Opens the selected group, or plays the selected channel. */
    private void chooseListRow() {
        if (listItem != null) {
            chooseItemRow();
            return;
        }
        Channel ch = selectedChannel();
        if (ch == null)
            return;
        if (ch.isGroup) {
            openGroup = ch.name;
            fillList(null);
        } else
            chooseChannel(ch);
    }

    private void openMenu(OsdMenu window) {
        menu = window;
        mainMenu = null;
    }

    private void closeMenu() {
        menu = null;
        mainMenu = null;
    }

    /**
     * Opens the channel menu for the selected row of the list.
     */
    private void showChannelMenu() {
        if (showingVod) {
            showListMenu();
            return;
        }
        PlayerMenu channelMenu = new PlayerMenu(this, 0.3f, 0.1f, 0.4f, 0.8f);
        Channel ch = selectedChannel();
        int mode = listMode();
        channelMenu.showChannelMenu(ch, !showingVod, favoritesOnly, openGroup != null, viewMode(), mode, mode == 1 && epgVisible, playlists != null && playlists.size() > 1, menuProgramme(ch), true);
        openMenu(channelMenu);
    }

    /** Carries out the selected row of the open window. */
    private void chooseMenuRow() {
        // Results above 1 answer the save question: 2 saves, any other drops. Otherwise 1 leaves
        // the app and anything else only closes the question.
        if (menu instanceof ConfirmMenu && ((ConfirmMenu) menu).getResult() > 1)
            endChanges(((ConfirmMenu) menu).getResult() == 2);
        else if (menu instanceof ConfirmMenu) {
            boolean exit = ((ConfirmMenu) menu).getResult() == 1;
            closeMenu();
            if (exit)
                ((Activity) getContext()).finish();
        } else if (menu == listMenu)
            runListAction();
        else if (menu instanceof PlayerMenu)
            runChannelAction((PlayerMenu) menu);
        else if (menu == assignList)
            assign();
        else if (menu instanceof FileBrowser) {
            FileBrowser files = (FileBrowser) menu;
            MenuEntry file = files.openSelected(true);
            if (file != null) {
                String path = files.getCurrentPath() + ((MenuItem) file).title;
                MainActivity.instance.player.open(path, null, 0, 0);
                infoBar.setFile(path, null);
            }
        } else if (menu instanceof GroupSelectMenu)
            onGroupChosen(null, false);
        else if (menu == mainMenu && menu.getSelectedItem() != null)
            runMainMenuAction(((MenuItem) menu.getSelectedItem()).action);
    }

    private void runMainMenuAction(int action) {
        switch (action) {
            case MAIN_CHANNELS:
            case MAIN_VOD:
                // Clearing the ListItem makes fillList show channels or VOD instead of series
                // rows.
                listItem = null;
                showList(action == MAIN_VOD);
                break;
            case MAIN_SERIES:
                showSeries();
                break;
            case MAIN_FILES:
                // The check asks for the permission when it is missing; the files open only on a
                // later choice after the grant.
                if (!MainActivity.instance.hasReadStoragePermission())
                    break;
                FileBrowser files = new FileBrowser(this);
                files.setLayout(0.05f, 0.08f, 0.5f, 0.84f);
                files.navigateTo(Environment.getExternalStorageDirectory().getPath());
                // the files take the list's place
                listVisible = false;
                openMenu(files);
                break;
            case MAIN_SETTINGS:
                // The window is closed before the settings fragment is added over the player.
                closeMenu();
                MainActivity.instance.showSettings();
                break;
            case MAIN_EXIT:
                openMenu(new ConfirmMenu(this, 0.3f, 0.35f, 0.4f, 0.3f, text(R.string.text_exit_question), ThemeManager.getIcon(2001), 1, 0));
                break;
        }
    }

    /** Moves the selection of the window by one selectable row, round the ends. */
    private static void moveSelection(OsdMenu window, int step) {
        ArrayList<MenuEntry> items = window.getItems();
        if (items == null || items.isEmpty())
            return;
        int index = window.getSelectedIndex();
        for (int i = 0; i < items.size(); i++) {
            // Adding size keeps the index non-negative, e.g. 5 rows, index 0 and step -1 give 4.
            // After size tries with no enabled row the selection stays.
            index = (index + step + items.size()) % items.size();
            if (window.isItemEnabled(index)) {
                window.setSelection(index);
                return;
            }
        }
    }

    /**
     * Back from what is shown: closes the open window, leaves the open folder, or hides the list.
     * False when nothing was shown.
     */
    private boolean back() {
        if (menu instanceof FileBrowser) {
            // closing the file browser stops its playback
            MainActivity.instance.player.stop();
            MainActivity.instance.player.stopPlayback(true);
            closeMenu();
        } else if (menu != null) {
            // A question closes only through its answer.
            if (!(menu instanceof ConfirmMenu))
                closeMenu();
        } else if (listVisible && listItem != null && itemDepth > 0)
            browse(listItem, listItem::goBack, itemDepth - 1);
        else if (listVisible && openGroup != null) {
            // A group row with the folder's name, so fillList selects the folder just left.
            Channel group = new Channel();
            group.isGroup = true;
            group.name = openGroup;
            openGroup = null;
            fillList(group);
        } else if (listVisible && !confirmChanges())
            listVisible = false;
        else if (!listVisible)
            return false;
        return true;
    }

    /**
     * Keys from MainActivity; false leaves the key to the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The media keys work at all times, even under the splash.
        PlaybackController player = MainActivity.instance.player;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                player.volumeUp();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                player.volumeDown();
                return true;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                player.setMuted(!player.isMuted());
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // State 1 pauses; any other resumes.
                player.setPaused(player.getState() == 1);
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                player.stop();
                return true;
            case KeyEvent.KEYCODE_PROG_RED:
            case KeyEvent.KEYCODE_PROG_GREEN:
            case KeyEvent.KEYCODE_PROG_YELLOW:
                showVideoOption(keyCode);
                return true;
        }
        // the windows take keys once the splash is gone
        if (splash)
            return false;
        // The EPG list takes its keys before the windows.
        if (epgKey(keyCode)) {
            invalidate();
            return true;
        }
        OsdMenu window = menu != null ? menu : listVisible ? channelList : null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (window == null)
                    return false;
                // While a channel is held in a management mode, up and down move it instead of the
                // selection.
                if (window != channelList || !moveChannel(keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1))
                    moveSelection(window, keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (menu != null)
                    chooseMenuRow();
                else if (listVisible)
                    chooseListRow();
                else
                    showList(showingVod);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                stepBack(true, 1);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                stepForward(true, 1);
                break;
            case KeyEvent.KEYCODE_MENU:
                if (menu != null)
                    closeMenu();
                else if (listVisible)
                    showChannelMenu();
                else
                    showMenu(true);
                break;
            case KeyEvent.KEYCODE_BACK:
                // False lets the activity handle back, e.g. ending with nothing shown.
                if (!back())
                    return false;
                break;
            case KeyEvent.KEYCODE_INFO:
                infoBar.toggleWindow();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Touches go to TouchInput, where the windows take their gestures as they draw; a tap with
     * nothing shown shows the list, and one on the shown info bar opens or closes its EPG window.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TouchInput.onTouch(event.getActionMasked(), event.getX(), event.getY());
        // Measured on every event, so at ACTION_UP it tells whether the press lasted the
        // long-press timeout.
        longPress = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
        if (event.getAction() == MotionEvent.ACTION_UP && !splash && menu == null && !listVisible) {
            if (infoBar.isShowing(true) && TouchInput.isPointerOver())
                infoBar.toggleWindow();
            else
                showList(showingVod);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        paint.setTextAlign(Paint.Align.CENTER);
        if (splash) {
            canvas.drawColor(Color.BLACK);
            paint.setColor(ThemeManager.windowTitle);
            paint.setTextSize(h * 0.08f);
            canvas.drawText(text(R.string.app_name), w / 2f, h * 0.45f, paint);
            paint.setTextSize(h * 0.04f);
            canvas.drawText(text(R.string.text_loading), w / 2f, h * 0.55f, paint);
            drawProgress(canvas, 0.62f);
        } else {
            // Reset each frame; the windows set it again while they draw.
            TouchInput.setPointerOver(false);
            // the full version's preview: the video shows in its place beside the open list, the
            // screen is drawn around it and only the windows over the list cover it
            PlaybackController player = MainActivity.instance.player;
            // The preview needs the open list, the full version and pref_key_preview; the mode is
            // set again each frame.
            player.setPipMode(listVisible && MainActivity.fullVersionUnlocked && MainActivity.prefs.getBoolean("pref_key_preview", false));
            canvas.save();
            // save and restore at 1034 keep the clip to the list, the EPG and the info bar; the
            // windows over the list are drawn unclipped.
            if (player.isPipMode() && player.getClipPath() != null)
                canvas.clipPath(player.getClipPath());
            if (listVisible) {
                drawEpg(canvas);
                drawListInfo(canvas);
                int[] hit = channelList.draw(canvas);
                // A hit row counts only with no window over the list; a long press opens the
                // channel menu instead.
                if (hit != null && hit[0] >= 0 && menu == null) {
                    channelList.setSelection(hit[0]);
                    if (longPress)
                        showChannelMenu();
                    else
                        chooseListRow();
                }
            }
            infoBar.drawEpgWindow(canvas, true);
            infoBar.draw(canvas);
            canvas.restore();
            if (menu != null) {
                // chooseMenuRow or back may replace menu, so a hit only counts while the drawn
                // window is still the open one.
                OsdMenu window = menu;
                int[] hit = window.draw(canvas);
                if (hit != null && hit[0] >= 0 && window == menu) {
                    window.setSelection(hit[0]);
                    chooseMenuRow();
                } else if (hit != null && hit[3] > 0 && window == menu)
                    back();
            }
            if (busy) {
                // a turning arc in the corner while an update pass runs
                paint.setColor(ThemeManager.windowItem);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(h * 0.006f);
                rect.set(w - h * 0.08f, h * 0.03f, w - h * 0.03f, h * 0.08f);
                // The start angle moves 1 degree every 3 ms, so the 270-degree arc turns once
                // every 1080 ms.
                canvas.drawArc(rect, (System.currentTimeMillis() / 3) % 360, 270, false, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            if (progress > 0)
                drawProgress(canvas, 0.97f);
            if (clockPosition != null)
                drawClock(canvas, w, h);
        }
        // The notice is drawn over the splash too, until noticeEndMs.
        if (System.currentTimeMillis() < noticeEndMs)
            drawNotice(canvas, w, h);
        // Every frame schedules the next, so the overlay redraws every 40 ms (25 times a second)
        // even when nothing changes.
        postInvalidateDelayed(FRAME_MS);
    }

    /** The progress bar of the running load at the given height. */
    private void drawProgress(Canvas canvas, float top) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        // The bar spans 0.3 to 0.7 of the width and is 0.012 of the height tall.
        rect.set(w * 0.3f, h * top, w * 0.7f, h * (top + 0.012f));
        paint.setColor(ThemeManager.windowBg);
        canvas.drawRect(rect, paint);
        // Progress is capped at 100, e.g. 50 fills up to 0.5 of the width.
        rect.right = rect.left + w * 0.4f * Math.min(progress, 100) / 100;
        paint.setColor(ThemeManager.selectionBg);
        canvas.drawRect(rect, paint);
    }

    /** The time in the clock's corner, on a backdrop. */
    private void drawClock(Canvas canvas, int w, int h) {
        // The corner is read from the value's ends, e.g. "top_right"; that is also the default.
        boolean left = clockPosition.endsWith("left"), top = clockPosition.startsWith("top");
        // Locale.US with lower case, e.g. "PM" becomes "pm".
        String time = clockFormat.format(System.currentTimeMillis()).toLowerCase(Locale.US);
        paint.setTextSize(h * 0.05f * clockScale);
        float width = paint.measureText(time) + h * 0.03f, height = paint.getFontSpacing() + h * 0.01f;
        float x = left ? w * 0.02f : w * 0.98f - width, y = top ? h * 0.02f : h * 0.98f - height;
        rect.set(x, y, x + width, y + height);
        paint.setColor(ThemeManager.windowBg);
        canvas.drawRoundRect(rect, h * 0.01f, h * 0.01f, paint);
        paint.setColor(ThemeManager.windowTitle);
        // The baseline is shifted so the text's middle sits at the box's centre.
        canvas.drawText(time, rect.centerX(), rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    /** Reads the clock settings. */
    private void readClock() {
        clockPosition = MainActivity.prefs.getBoolean("pref_key_show_clock", false) ? MainActivity.prefs.getString("pref_key_clock_position", "top_right") : null;
        clockScale = ThemeManager.fontScale(MainActivity.prefs.getString("pref_key_clock_font_size", "normal"));
        // Locale.US keeps ASCII digits and AM/PM.
        clockFormat = new SimpleDateFormat(use24HourClock ? "HH:mm" : "hh:mm a", Locale.US);
    }

    private void drawNotice(Canvas canvas, int w, int h) {
        rect.set(w * 0.5f, h * 0.04f, w * 0.96f, h * 0.18f);
        paint.setColor(ThemeManager.windowBg);
        canvas.drawRoundRect(rect, h * 0.01f, h * 0.01f, paint);
        paint.setTextSize(h * 0.04f);
        paint.setColor(ThemeManager.windowTitle);
        paint.setFakeBoldText(true);
        // A missing title or text is drawn as empty.
        canvas.drawText(noticeTitle == null ? "" : noticeTitle, rect.centerX(), h * 0.095f, paint);
        paint.setFakeBoldText(false);
        paint.setColor(ThemeManager.windowItem);
        canvas.drawText(noticeText == null ? "" : noticeText, rect.centerX(), h * 0.155f, paint);
    }

    /**
     * Events of the player: 11 plays the pending channel; a start, an end or a failed start shows
     * the new state in the info bar, and a failed start says so. A reconnect ("PRE_REPLAY") and
     * the layout event 9 only redraw.
     */
    @Override
    public void notifyListener(int eventType, Object param) {
        if (eventType == 11)
            play((Channel) param);
        else if (eventType != 9 && !"PRE_REPLAY".equals(param)) {
            infoBar.onModeChanged(3, 0);
            if (eventType == 10)
                showNotice(text(R.string.text_info), text(R.string.text_playback_failed), 0, 5000);
        }
        postInvalidate();
    }

    /**
     * Beside the list, with EPG on: the selected channel's programmes (none for a group; hidden
     * under a programme's details), or in the details view the category and description of its
     * programme; none beside the wide table.
     */
    private void drawEpg(Canvas canvas) {
        // epgSelection runs before the early return, so epgChannel follows the selection even
        // while no EPG is drawn.
        Channel ch = epgSelection();
        if (!epgVisible || showingVod || viewMode() == 3 || menu instanceof EpgDetailMenu)
            return;
        if (viewMode() == 2) {
            EpgEntry programme = ch == null ? null : ch.currentEpg;
            // Compared by reference, so setInfo runs only when the programme changes.
            if (programme != infoProgramme)
                epgInfo.setInfo(infoProgramme = programme);
            epgInfo.draw(canvas);
        } else
            epgList.draw(canvas);
    }

    /**
     * The selected channel (null for a group), handed to the EPG list when the selection or the
     * list has changed.
     */
    private Channel epgSelection() {
        Channel ch = selectedChannel();
        if (ch != null && ch.isGroup)
            ch = null;
        // By reference; setChannel runs only on a change.
        if (ch != epgChannel)
            epgList.setChannel(epgChannel = ch);
        return ch;
    }

    /**
     * Keys of the EPG list: right moves there from a channel; there down and up choose the next
     * and the previous programme, OK opens its details, left and back return to live and to the
     * list. False leaves the key to the windows.
     */
    private boolean epgKey(int keyCode) {
        Channel ch = epgSelection();
        boolean shown = listVisible && epgVisible && !showingVod && viewMode() == 1 && ch != null;
        if (!shown || menu != null) {
            // Focus is lost once the EPG list is no longer shown, but kept while a window such as
            // EpgDetailMenu is over it.
            epgFocused &= shown;
            return false;
        }
        if (!epgFocused)
            return epgFocused = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                epgList.moveSelection(1);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                epgList.moveSelection(2);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                EpgEntry programme = epgList.getSelectedProgram();
                if (programme != null) {
                    EpgDetailMenu details = new EpgDetailMenu(this, 0.5f, 0.08f, 0.45f, 0f);
                    details.setEpgInfo(programme, ch);
                    openMenu(details);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_BACK:
                epgList.moveSelection(0);
                epgFocused = false;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Closes the EPG info window (EpgDetailMenu) when it is open.
     */
    public void closeEpgInfo() {
        if (menu instanceof EpgDetailMenu)
            closeMenu();
    }

    /**
     * A group chosen in GroupSelectMenu; null means the selected row. In groups management mode
     * the selected channel of the list moves into it; the first row asks for a new group's name,
     * which comes back here.
     */
    public void onGroupChosen(String group, boolean b) {
        // A group comes from the open menu's selection or from the new-group dialog.
        if (menu instanceof GroupSelectMenu) {
            if (group == null)
                group = ((GroupSelectMenu) menu).getSelectedGroup();
            closeMenu();
        }
        Channel ch = selectedChannel();
        // Group rows cannot move into a group.
        if (group == null || ch == null || ch.isGroup)
            return;
        // The snapshot is taken before the group changes.
        markUnsaved();
        ch.groupTitle = group;
        fillList(ch);
    }

    // The channel menu (PlayerMenu.showChannelMenu) and what its rows do.

    /** The decoder values in the order of the channel menu's decoder option (0: the default). */
    private static final int[] DECODERS = {0, R.string.array_decoder_value_auto, R.string.array_decoder_value_native,
            R.string.array_decoder_value_hw, R.string.array_decoder_value_sw, R.string.array_decoder_value_hw_plus};

    /** Only the favourites are listed. */
    private boolean favoritesOnly = false;
    /** The last touch was a long press: on a list row it opens the channel menu. */
    private boolean longPress = false;
    /** Management modes: the channel that up and down move, else null. */
    private Channel movingChannel = null;
    /** Management modes: the list and its channels' groups before the first unsaved change. */
    private ArrayList<Channel> unsaved = null;
    private ArrayList<String> unsavedGroups = null;
    /** The side list of the EPG and logos assign modes. */
    private OsdMenu assignList = null;

    /**
     * The list's mode from the settings' check boxes, as PlayerMenu takes it: 1 normal, 2 EPG
     * assign, 3 logos assign (4 with local logos), 5 groups and 6 channels management.
     */
    private static int listMode() {
        // EPG assign wins over logos assign, then groups, then channels management.
        SharedPreferences p = MainActivity.prefs;
        if (p.getBoolean("pref_key_epgs_assign_mode", false))
            return 2;
        if (p.getBoolean("pref_key_logos_assign_mode", false))
            return p.getBoolean("pref_key_local_logos_assign_mode", false) ? 4 : 3;
        if (p.getBoolean("pref_key_groups_management_mode", false))
            return 5;
        return p.getBoolean("pref_key_channels_management_mode", false) ? 6 : 1;
    }

    /** The list's view: 1 list, 2 details, 3 table. */
    private static int viewMode() {
        return Integer.parseInt(MainActivity.prefs.getString("pref_key_channels_list_view_mode", "1"));
    }

    /** The programme the channel menu is about: the one chosen in the EPG list, else the next. */
    private EpgEntry menuProgramme(Channel ch) {
        return epgFocused && ch == epgChannel ? epgList.getSelectedProgram() : ch == null ? null : ch.nextEpg;
    }

    /**
     * A row of the list: the table view shows the programme on now, a channel picked up to move
     * is marked, and a group row is locked as its group.
     */
    private void viewRow(MenuItem item, Channel ch) {
        // Group rows take their locked flag from channelsCustoms.xml on every fill.
        HashMap<String, String> group = ch.isGroup ? ChannelFilter.readCustoms("channelsCustoms.xml", "group").get(ch.name) : null;
        if (group != null)
            ch.locked = "true".equals(group.get("locked"));
        if (viewMode() == 3 && ch.currentEpg != null)
            item.title += "  \u2013  " + ch.currentEpg.title;
        if (ch == movingChannel)
            item.title = "\u21c5 " + item.title;
    }

    /**
     * A new list: laid out for the view; unsaved management changes end with it; the assign and
     * management modes (showEpgUpdated) show it.
     */
    private void onChannelsSet(boolean modeView) {
        applyView();
        // A new list drops unsaved management changes without saving them and puts down a held
        // channel.
        unsaved = null;
        movingChannel = null;
        // |= can open the list, never close it.
        listVisible |= modeView;
    }

    /** The table view is wide. */
    private void applyView() {
        // 0.9 wide for the channel table, 0.42 for everything else.
        channelList.setSize(viewMode() == 3 && !showingVod ? 0.9f : 0.42f);
    }

    /** Carries out the chosen row of the channel menu. */
    private void runChannelAction(PlayerMenu channelMenu) {
        // OK on an option row steps it; only other rows run an action.
        if (stepOption(1))
            return;
        // The channel is taken before closeMenu drops the menu.
        final Channel ch = channelMenu.getChannel();
        int action = channelMenu.getSelectedItemId();
        closeMenu();
        switch (action) {
            case 1:
                showMenu(true);
                break;
            case 2:
            case 3:
                showSideList(action == 2, ch);
                break;
            case 4:
                saveCustom(ch, "favorite", !ch.favorite);
                break;
            case 5:
                withPin(true, () -> saveCustom(ch, "locked", !ch.locked));
                break;
            case 6:
                // hidden is set to the group's current visibility, so each choice toggles it.
                saveCustom(ch, "hidden", ChannelFilter.isGroupVisible(ch));
                break;
            case 7:
                selectPlaylists();
                break;
            case 11:
                favoritesOnly = !favoritesOnly;
                fillList(null);
                break;
            case 15:
                togglePref("pref_key_channels_list_adaptive_sorting");
                MainActivity.instance.updater.requestPartialReload();
                break;
            case 16:
                EpgEntry programme = menuProgramme(ch);
                EpgManager.setScheduled(programme, ch, !EpgManager.isScheduled(programme, ch));
                // the EPG list is laid out again with its mark
                epgList.setChannel(epgChannel);
                break;
            case 17:
                askText(text(R.string.osd_media_list_menu_window_search_channel), InputType.TYPE_CLASS_TEXT, this::searchChannel);
                break;
            case 18:
                togglePref("pref_key_local_logos_assign_mode");
                break;
            case 24:
                // catch-up from the start of the programme chosen, else of the one on now
                EpgEntry past = menuProgramme(ch);
                // A programme still in the future falls back to the one on now; with no current
                // EPG nothing plays.
                if (past == null || past.start > System.currentTimeMillis())
                    past = ch.currentEpg;
                // a copy, so the list's channel still plays live
                Channel archive = new Channel(ch);
                // The duration goes in seconds, e.g. 1800000 ms between stop and start gives 1800.
                if (past != null && ArchiveUtils.setCatchupPosition(archive, (int) ((past.stop - past.start) / 1000), past.start, null))
                    play(archive);
                break;
            case 25:
                endChanges(true);
                break;
            case 26:
                // markUnsaved runs before the sort, so a drop restores the order from before it.
                togglePref("pref_key_channels_list_sort_by_name");
                markUnsaved();
                channels = ChannelArranger.arrange(channels, true, MainActivity.instance.updater);
                fillList(null);
                break;
            case 27:
                // preview is for the full version only
                if (MainActivity.fullVersionUnlocked)
                    togglePref("pref_key_preview");
                break;
        }
    }

    private static void togglePref(String key) {
        MainActivity.prefs.edit().putBoolean(key, !MainActivity.prefs.getBoolean(key, false)).apply();
    }

    /**
     * Steps the chosen option row of the channel menu (view, decoder, EPG shift) round its values
     * and applies the value; false when no option row is chosen.
     */
    private boolean stepOption(int step) {
        if (!(menu instanceof PlayerMenu) || !(menu.getSelectedItem() instanceof OptionItem))
            return false;
        OptionItem option = (OptionItem) menu.getSelectedItem();
        Channel ch = ((PlayerMenu) menu).getChannel();
        // The index wraps both ways, e.g. 3 values, selected 0 and step -1 give 2.
        option.selected = (option.selected + step + option.values.length) % option.values.length;
        // The list menu's options are handled by stepListOption.
        if (menu == listMenu)
            return stepListOption(option);
        if (option.action == 13) {
            // Stored 1-based: option index 0 becomes "1", which viewMode parses.
            MainActivity.prefs.edit().putString("pref_key_channels_list_view_mode", Integer.toString(option.selected + 1)).apply();
            applyView();
            fillList(null);
        } else if (option.action == 19) {
            // DECODERS index 0 stores null, which clears the channel's decoder.
            PlaybackController.saveDecoderFor(ch, option.selected == 0 ? null : text(DECODERS[option.selected]));
            // the channel playing starts again with that decoder
            if (ch.matches(MainActivity.instance.player.getMediaItem()))
                MainActivity.instance.player.play(ch);
        } else {
            // Stored as selected - 10: index 10 is 0, index 0 is -10, index 13 is +3.
            ChannelFilter.save("channel", ch.name, "shift", Integer.toString(option.selected - 10));
            replaceChannel(ch, MainActivity.instance.updater.insertChannel(ch));
        }
        return true;
    }

    /** Puts the copy (null: none) in the place of the channel in the list. */
    private void replaceChannel(Channel ch, Channel copy) {
        // With a null copy nothing is replaced and the list is refilled as it is.
        for (int i = 0; copy != null && i < channels.size(); i++) {
            if (channels.get(i).matches(ch))
                channels.set(i, copy);
        }
        fillList(copy);
    }

    /**
     * Sets or clears a flag in channelsCustoms.xml: of the channel, or of its group for "hidden"
     * and for a group row; then the list shows it.
     */
    private void saveCustom(Channel ch, String attribute, boolean on) {
        // "hidden" always goes to the group, so hiding from a channel row hides its whole group.
        boolean group = ch.isGroup || attribute.equals("hidden");
        // The name is the group row's own name, a channel's name, or for hidden a channel's group
        // title.
        ChannelFilter.save(group ? "group" : "channel", ch.isGroup || !group ? ch.name : ch.groupTitle, attribute, on ? "true" : null);
        ChannelFilter.apply(showingVod ? vodChannels : channels, listMode() == 5, false);
        fillList(null);
    }

    /**
     * Runs the action, when needed after asking for the PIN (pref_key_pin): once it was entered,
     * only again after lastPinCheck is cleared.
     */
    private void withPin(boolean needed, final Runnable action) {
        final String pin = MainActivity.prefs.getString("pref_key_pin", "");
        // Runs at once with no PIN set, or once a PIN was entered since lastPinCheck was last 0.
        if (!needed || TextUtils.isEmpty(pin) || lastPinCheck != 0) {
            action.run();
            return;
        }
        askText(text(R.string.text_enter_pin), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, value -> {
            if (pin.equals(value)) {
                lastPinCheck = System.currentTimeMillis();
                action.run();
            } else
                showNotice(text(R.string.text_info), text(R.string.text_wrong_pin), 0, 3000);
        });
    }

    /** A channel row chosen: picked up or put down in the management modes, else played (locked: after the PIN). */
    private void chooseChannel(final Channel ch) {
        // Modes 5 and 6 are management modes: OK picks the channel up or puts it down.
        if (listMode() >= 5) {
            movingChannel = movingChannel == null ? ch : null;
            fillList(ch);
        } else
            withPin(ch.locked, () -> play(ch));
    }

    /** Moves the channel picked up one row up or down; false when none is picked up. */
    private boolean moveChannel(int step) {
        if (movingChannel == null)
            return false;
        int row = channelList.getSelectedIndex() + step;
        Channel other = channelList.isItemEnabled(row) ? (Channel) ((MenuItem) channelList.getItems().get(row)).tag : null;
        if (other != null && !other.isGroup) {
            markUnsaved();
            // Swaps by position in channels; group rows are not in that list, so they are skipped
            // above.
            Collections.swap(channels, channels.indexOf(movingChannel), channels.indexOf(other));
            fillList(movingChannel);
        }
        // True even without a move, so the selection stays still while a channel is held.
        return true;
    }

    /** Notes the list as it was before the first unsaved change of a management mode. */
    private void markUnsaved() {
        if (unsaved != null)
            return;
        // A shallow copy: the Channel objects are shared, so their group titles are saved apart in
        // unsavedGroups, index for index, and endChanges writes them back on drop.
        unsaved = new ArrayList<Channel>(channels);
        unsavedGroups = new ArrayList<String>();
        for (Channel ch : channels)
            unsavedGroups.add(ch.groupTitle);
    }

    /** Asks whether the unsaved changes of a management mode are saved; false when there are none. */
    private boolean confirmChanges() {
        if (unsaved == null)
            return false;
        openMenu(new ConfirmMenu(this, 0.3f, 0.35f, 0.4f, 0.3f, text(R.string.text_save_changes), ThemeManager.getIcon(2028), 2, 3));
        return true;
    }

    /**
     * Ends the unsaved changes of a management mode. Saved: the groups the channels were moved
     * into (channelsCustoms.xml) and the order, of the groups in groups management
     * (groupsOrder.txt), of the channels in channels management (channelsOrder.txt). Dropped: the
     * list as it was.
     */
    private void endChanges(boolean save) {
        // The question closes even when there is nothing unsaved.
        closeMenu();
        if (unsaved == null)
            return;
        ArrayList<String> groups = new ArrayList<String>(), names = new ArrayList<String>();
        for (int i = 0; i < unsaved.size(); i++) {
            Channel ch = unsaved.get(i);
            if (!save)
                ch.groupTitle = unsavedGroups.get(i);
            else if (!TextUtils.equals(ch.groupTitle, unsavedGroups.get(i)))
                ChannelFilter.save("channel", ch.name, "group", ch.groupTitle);
        }
        if (save) {
            for (Channel ch : channels) {
                names.add(ch.name);
                // Groups are saved in the order of their first channel.
                if (ch.groupTitle != null && !groups.contains(ch.groupTitle))
                    groups.add(ch.groupTitle);
            }
            boolean groupsMode = listMode() == 5;
            ChannelArranger.saveOrder(groupsMode ? "groupsOrder.txt" : "channelsOrder.txt", groupsMode ? groups : names);
        } else
            channels = unsaved;
        unsaved = null;
        movingChannel = null;
        fillList(null);
    }

    /**
     * "Show" in the channel menu: in normal mode the EPG beside the list (hide: off); in the
     * other modes the side list beside the channel list: the groups (groups management,
     * GroupSelectMenu), the EPG channels (EPG assign), the logos (logos assign: the channel's own,
     * or with local logos the files of the logos dir).
     */
    private void showSideList(boolean show, Channel ch) {
        int mode = listMode();
        if (mode == 1) {
            epgVisible = show;
            return;
        }
        if (ch == null)
            return;
        ArrayList<String> names = new ArrayList<String>();
        if (mode == 5) {
            GroupSelectMenu groups = new GroupSelectMenu(this);
            groups.setLayout(0.5f, 0.08f, 0.3f, 0f);
            for (Channel c : channels) {
                if (c.groupTitle != null && !names.contains(c.groupTitle))
                    names.add(c.groupTitle);
            }
            groups.setGroups(names);
            groups.selectGroup(ch.isGroup ? ch.name : ch.groupTitle);
            openMenu(groups);
            return;
        }
        ArrayList<Object> values = new ArrayList<Object>();
        // File.list gives null for a missing or unreadable directory; mode 4 then shows an empty
        // list.
        String[] files = mode == 4 && FileDownloader.getLogosDir() != null ? new File(FileDownloader.getLogosDir()).list() : null;
        // Mode 2 takes the EPG channels, mode 4 the logo files, mode 3 the channel's own logos.
        // Any mode without its source gets an empty list.
        if (mode == 2 && ChannelMatcher.assignList != null)
            values.addAll(ChannelMatcher.assignList);
        else if (files != null) {
            Arrays.sort(files);
            values.addAll(Arrays.asList(files));
        } else if (mode == 3) {
            // The channel's logos, each once, in this order.
            for (String logo : new String[] {ch.logo, ch.previousLogo, ch.tvgLogo}) {
                if (logo != null && !values.contains(logo))
                    values.add(logo);
            }
        }
        ArrayList<MenuEntry> rows = new ArrayList<MenuEntry>();
        for (Object value : values) {
            MenuItem item = row(value instanceof CatchupSettings ? ((CatchupSettings) value).tvgName : (String) value, 0);
            item.tag = value;
            rows.add(item);
        }
        assignList = new OsdMenu(this, 0.5f, 0.08f, 0.45f, 0.84f, ThemeManager.windowBg, ThemeManager.selectionBg, ThemeManager.rolloverBg);
        assignList.setScrollable(true);
        assignList.setHeader(titleRow(ch.name));
        assignList.setItems(rows);
        openMenu(assignList);
    }

    /**
     * The chosen row of the side list assigned to the selected channel: an EPG channel
     * (epgCustoms.xml; the channel is matched again) or a logo (logosCustoms.xml; a URL is
     * downloaded).
     */
    private void assign() {
        // The channel comes from the list row that stays selected under the side list.
        Channel ch = selectedChannel();
        MenuEntry row = assignList.getSelectedItem();
        closeMenu();
        if (ch == null || ch.isGroup || row == null)
            return;
        Object value = ((MenuItem) row).tag;
        if (value instanceof CatchupSettings) {
            ChannelMatcher.saveAssign(ch.name, (CatchupSettings) value);
            replaceChannel(ch, MainActivity.instance.updater.insertChannel(ch));
            return;
        }
        LogoResolver.saveLogo(ch.name, (String) value);
        ch.logo = (String) value;
        ch.logoImage = null;
        // A remote logo goes to the updater to be fetched. A file name is decoded by the next
        // fillList, since logoImage is now null.
        if (ch.logo.contains("://"))
            MainActivity.instance.updater.setPendingChannels(new ArrayList<Channel>(Collections.singletonList(ch)));
        fillList(ch);
    }

    /** Asks for a text; done gets it trimmed after OK. */
    private void askText(String title, int inputType, final ValueCallback<String> done) {
        final EditText field = new EditText(getContext());
        field.setInputType(inputType);
        field.setSingleLine();
        showDialog(new AlertDialog.Builder(getContext()).setTitle(title).setView(field)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> done.onReceiveValue(field.getText().toString().trim())));
    }

    /** Shows the dialog with a cancel button; while it is open the overlay takes no keys. */
    private static void showDialog(AlertDialog.Builder dialog) {
        // The modifier is set before the dialog shows; the dismiss listener clears it after OK,
        // cancel or a tap outside.
        MainActivity.instance.setKeyModifier(2, true);
        dialog.setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(d -> MainActivity.instance.setKeyModifier(2, false)).show();
    }

    /** The first channel of the list whose name holds the query is selected and shown. */
    private void searchChannel(String query) {
        ArrayList<Channel> source = showingVod ? vodChannels : channels;
        String q = query.toLowerCase(Locale.getDefault());
        // An empty query skips the search and shows the not-found notice.
        for (int i = 0; source != null && q.length() > 0 && i < source.size(); i++) {
            Channel ch = source.get(i);
            if (ch.name != null && ch.name.toLowerCase(Locale.getDefault()).contains(q)) {
                if (!showingVod && MainActivity.prefs.getBoolean("pref_key_show_channels_groups_as_folders", false))
                    openGroup = ch.groupTitle;
                // The favourites filter stays on only if the found channel is a favourite.
                favoritesOnly &= ch.favorite;
                listVisible = true;
                fillList(ch);
                return;
            }
        }
        showNotice(text(R.string.text_info), text(R.string.text_channel_not_found), 0, 3000);
    }

    /** The playlists to list, checked or not, chosen in a dialog; the updater applies them. */
    private void selectPlaylists() {
        String[] names = new String[playlists.size()];
        final boolean[] checked = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            // A playlist without a name is listed by its URL.
            names[i] = TextUtils.isEmpty(playlists.get(i).name) ? String.valueOf(playlists.get(i).url) : playlists.get(i).name;
            checked[i] = playlists.get(i).checked;
        }
        showDialog(new AlertDialog.Builder(getContext()).setTitle(text(R.string.osd_media_list_menu_window_select_playlists))
                .setMultiChoiceItems(names, checked, (dialog, which, on) -> checked[which] = on)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ArrayList<Boolean> selected = new ArrayList<Boolean>();
                    for (boolean c : checked)
                        selected.add(c);
                    MainActivity.instance.updater.applyPlaylistFilter(selected);
                }));
    }

    /**
     * The red, green and yellow keys step the aspect ratio, the zoom and the deinterlacing of the
     * video (PlaybackController's aspectNames, scaleModes and deinterlaceModes) to the next value,
     * which OsdOptionsMenu shows for a few seconds.
     */
    private void showVideoOption(int keyCode) {
        PlaybackController player = MainActivity.instance.player;
        int aspect = player.getAspectIndex(), zoom = player.getZoomIndex();
        String value;
        if (keyCode == KeyEvent.KEYCODE_PROG_RED)
            value = PlaybackController.aspectNames[aspect = (aspect + 1) % PlaybackController.aspectNames.length];
        else if (keyCode == KeyEvent.KEYCODE_PROG_GREEN)
            value = PlaybackController.scaleModes[zoom = (zoom + 1) % PlaybackController.scaleModes.length];
        else {
            int deinterlace = (player.getDeinterlaceIndex() + 1) % PlaybackController.deinterlaceModes.length;
            player.setDeinterlace(deinterlace);
            value = PlaybackController.deinterlaceModes[deinterlace];
        }
        // The values not stepped keep their current index.
        player.updateLayout(aspect, zoom);
        final OsdOptionsMenu options = new OsdOptionsMenu(this, 0.3f, 0.7f, 0.4f, 0f);
        options.showOptionValue(value);
        openMenu(options);
        // Closes after 3 s only if the same options window is still open.
        postDelayed(() -> {
            if (menu == options)
                closeMenu();
        }, 3000);
        invalidate();
    }

    /**
     * One step back, as the back gesture of a window: the previous folder of the file browser,
     * otherwise what the back key does.
     */
    public void stepBack(boolean b, int steps) {
        for (int i = 0; i < steps; i++) {
            if (menu instanceof FileBrowser)
                ((FileBrowser) menu).goBack();
            else if (!stepOption(-1))
                back();
        }
    }

    /**
     * One step forward: the next folder of the file browser, or into the selected group of the
     * list.
     */
    public void stepForward(boolean b, int steps) {
        for (int i = 0; i < steps; i++) {
            if (menu instanceof FileBrowser)
                ((FileBrowser) menu).goForward();
            else if (!stepOption(1) && menu == null && listVisible && selectedChannel() != null && selectedChannel().isGroup)
                chooseListRow();
        }
    }

    // The VOD and series lists: a ListItem (the series) in the list window, the cover and the info
    // text of the selected row beside it, and their menu (PlayerMenu.showListMenu / showQueryMenu).

    /** The ListItem shown in the list window (with showingVod), or null; its rows and how deep it is browsed. */
    private ListItem listItem = null;
    private String[] itemNames, itemIds, itemCovers, itemPlots;
    private int[] itemKinds;
    private int itemDepth = 0;
    /** The menu of these lists while it is open. */
    private PlayerMenu listMenu = null;
    /** Put before the URLs that the ListItem plays (set proxy); empty for none. */
    private String proxy = "";
    /** Runs what these lists read (the ListItem's requests, covers, info texts), one at a time. */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    /** Covers (Bitmap) and info texts by URL; null while being read or when reading failed. */
    private final HashMap<String, Object> fetched = new HashMap<String, Object>();
    /** The text of the panel beside these lists. */
    final OsdTextBox infoText = new OsdTextBox();
    private final OsdMenu infoPanel = new OsdMenu(this, 0.5f, 0.08f, 0.45f, 0.84f, ThemeManager.windowBg, 0, 0);

    /** The series of the first XC playlist loaded (SeriesProvider), from the main menu. */
    private void showSeries() {
        closeMenu();
        for (int i = 0; playlists != null && i < playlists.size(); i++) {
            // Only the first playlist with format 2 and a server URL is used.
            if (playlists.get(i).format == 2 && playlists.get(i).serverUrl != null) {
                SeriesProvider series = new SeriesProvider(playlists.get(i), text(R.string.osd_main_menu_series));
                browse(series, series::fetchData, 0);
                return;
            }
        }
    }

    /**
     * Runs the request of the ListItem on the reader; when it succeeds, the list window shows its
     * rows from the first one, depth levels deep (a filter counts as one).
     */
    private void browse(final ListItem item, final BooleanSupplier request, final int depth) {
        reader.execute(() -> {
            // A failed request leaves the list as it was.
            if (!request.getAsBoolean())
                return;
            // The plots are read here on the reader, not on the UI thread.
            final String[] names = item.getNames(), ids = item.getIds(), covers = item.getCovers();
            final int[] kinds = item.getKinds();
            final String[] plots = new String[names == null ? 0 : names.length];
            for (int i = 0; i < plots.length; i++)
                plots[i] = item.getPlot(i);
            // The fields are set only on the UI thread. The request, names and plots were read on
            // the reader, so drawing never waits for them.
            post(() -> {
                listItem = item;
                itemNames = names;
                itemIds = ids;
                itemCovers = covers;
                itemKinds = kinds;
                itemPlots = plots;
                itemDepth = depth;
                // The old rows are dropped before showList fills the new ones through fillItems.
                channelList.setItems(null);
                showList(true);
                invalidate();
            });
        });
    }

    /** Fills the list window from the rows of the ListItem; browsable rows get its icon. */
    private void fillItems() {
        int index = channelList.getSelectedIndex();
        ArrayList<MenuEntry> rows = new ArrayList<MenuEntry>();
        for (int i = 0; itemNames != null && i < itemNames.length; i++) {
            MenuItem item = row(itemNames[i], 0);
            if (playableUrl(i) == null)
                item.icon = (Bitmap) listItem.getIcon();
            rows.add(item);
        }
        listTitle.title = listItem.getTitle();
        channelList.setItems(rows);
        channelList.setSelection(index);
    }

    /** The URL of a playable row (kind 1) of the ListItem, else null. */
    private String playableUrl(int index) {
        // Only kind 1 is playable; a bounds or null check failing gives null, so the row is opened
        // as a folder.
        return listItem != null && itemKinds != null && itemIds != null && index >= 0 && index < itemKinds.length && itemKinds[index] == 1 ? itemIds[index] : null;
    }

    /** The selected row of the ListItem: a playable one plays its URL (through the proxy), another one opens. */
    private void chooseItemRow() {
        final int index = channelList.getSelectedIndex();
        final ListItem item = listItem;
        String url = playableUrl(index);
        if (url != null) {
            // With an empty proxy the row's URL is played as it is.
            MainActivity.instance.player.open(proxy + url, proxy + url, 0, 0);
            // The cover comes from the cache; it is null if not read yet.
            infoBar.setFile(proxy + url, (Bitmap) fetched.get(cover(index)));
            listVisible = false;
        } else if (index >= 0)
            browse(item, () -> item.selectItem(index), itemDepth + 1);
    }

    /** Table view of these lists (pref_key_plugin_list_view_mode 2): the rows show the covers. */
    private static boolean tableView() {
        return "2".equals(MainActivity.prefs.getString("pref_key_plugin_list_view_mode", "1"));
    }

    private static boolean infoShown() {
        return MainActivity.prefs.getBoolean("pref_key_plugin_window_info_selected", true);
    }

    /** The cover URL of a row: the VOD logo or the ListItem's cover. */
    private String cover(int index) {
        ArrayList<MenuEntry> rows = channelList.getItems();
        // VOD rows carry their Channel in tag; ListItem rows have none, so their cover comes from
        // itemCovers.
        Channel ch = rows == null || index < 0 || index >= rows.size() ? null : (Channel) ((MenuItem) rows.get(index)).tag;
        return ch != null ? ch.logo : itemCovers != null && index >= 0 && index < itemCovers.length ? itemCovers[index] : null;
    }

    /** The get_vod_info request for a movie of an XC account, else null. */
    private static String vodInfoUrl(Channel ch) {
        if (ch.playlist == null || ch.playlist.serverUrl == null || ch.url == null)
            return null;
        // vod_id is the last path segment up to its first dot, e.g. ".../1234.mkv" gives "1234".
        return String.format(Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_vod_info&vod_id=%s", ch.playlist.serverUrl,
                Uri.encode(ch.playlist.username), Uri.encode(ch.playlist.password), ch.url.substring(ch.url.lastIndexOf('/') + 1).replaceFirst("\\..*", ""));
    }

    /**
     * What the URL holds, read once on the reader: a cover, or the info text of a reply through
     * SeriesInfoParser; null while it is read or when that failed.
     */
    private Object fetch(final String url, final boolean image) {
        // A key with a null value means the read is running or has failed, so a URL is read at
        // most once.
        if (url == null || fetched.containsKey(url))
            return url == null ? null : fetched.get(url);
        // The null entry is put before the task starts, so frames drawn meanwhile do not queue the
        // same URL again.
        fetched.put(url, null);
        reader.execute(() -> {
            Object value = null;
            try {
                byte[] data = UrlReader.readBytes(url);
                // decodeByteArray gives null for data that is no image; only IOException is caught
                // here.
                value = image ? BitmapFactory.decodeByteArray(data, 0, data.length) : new SeriesInfoParser().parseInfo(new String(data, "UTF-8"));
            } catch (IOException e) {
                // nothing is shown for it
            }
            final Object read = value;
            // The value is stored on the UI thread, like every other access to fetched, so the map
            // is only touched there.
            post(() -> fetched.put(url, read));
        });
        return null;
    }

    /**
     * Over the VOD or series list: the table view shows the covers of the rows about the
     * selection; with additional info the panel beside the list shows the cover and the plot
     * (series) or the info text (VOD) of the selected row, as far as the ListItem's view mode
     * asks for them (the VOD list: both).
     */
    private void drawListInfo(Canvas canvas) {
        if (!showingVod)
            return;
        int index = channelList.getSelectedIndex();
        // View mode bits: 2 asks for covers and 4 for the plot. The VOD list takes 6, both.
        int shows = listItem != null ? listItem.getViewMode() : 6;
        ArrayList<MenuEntry> rows = channelList.getItems();
        // Covers are read for 8 rows on each side of the selection, e.g. index 20 gives rows 12 to
        // 27.
        for (int i = Math.max(0, index - 8); rows != null && (shows & 2) != 0 && tableView() && i < index + 8 && i < rows.size(); i++)
            ((MenuItem) rows.get(i)).icon = (Bitmap) fetch(cover(i), true);
        if (!infoShown())
            return;
        Channel ch = selectedChannel();
        String info = ch != null ? (String) fetch(vodInfoUrl(ch), false) : listItem != null && (shows & 4) != 0 && index >= 0 && index < itemPlots.length ? itemPlots[index] : null;
        Bitmap image = (shows & 2) != 0 ? (Bitmap) fetch(cover(index), true) : null;
        if (infoPanel.getItems() == null) {
            infoText.textColor = ThemeManager.windowItem;
            infoText.textSize = 0.04f;
            infoText.autoScroll = true;
            infoPanel.setItems(new ArrayList<MenuEntry>(Collections.singletonList(infoText)));
        }
        infoText.text = info;
        // The top padding leaves room for the cover drawn over the panel's upper part.
        infoText.getPadding()[1] = image == null ? 0.01f : 0.36f;
        infoPanel.draw(canvas);
        if (image != null) {
            int w = canvas.getWidth(), h = canvas.getHeight();
            // The cover keeps its aspect ratio, capped at 0.43 of the width. With h = 1080 it is
            // 345.6 high, and a 2:3 cover is 230.4 wide.
            float height = h * 0.32f, width = Math.min(w * 0.43f, height * image.getWidth() / image.getHeight());
            rect.set(w * 0.51f, h * 0.1f, w * 0.51f + width, h * 0.1f + height);
            canvas.drawBitmap(image, null, rect, null);
        }
    }

    /**
     * The menu of the VOD or series list for the selected row (showListMenu); a playable row of
     * the series with a proxy set gets the menu of its URL through the proxy (showQueryMenu).
     */
    private void showListMenu() {
        listMenu = new PlayerMenu(this, 0.3f, 0.1f, 0.4f, 0.8f);
        Channel ch = selectedChannel();
        String url = playableUrl(channelList.getSelectedIndex());
        // showQueryMenu answering 0 falls back to the usual list menu.
        if (url == null || listMenu.showQueryMenu(proxy, url) == 0)
            listMenu.showListMenu(ch == null ? null : ch.name, ch != null ? PlaybackController.resolveUrl(ch) : url == null ? null : proxy + url,
                    ch != null && ch.favorite, listItem == null, favoritesOnly, tableView() ? 2 : 1, infoShown(),
                    listItem != null && listItem.isRefreshable(), listItem != null);
        openMenu(listMenu);
    }

    /** Carries out the chosen row of the list menu. */
    private void runListAction() {
        if (stepOption(1))
            return;
        int action = listMenu.getSelectedItemId();
        final ListItem item = listItem;
        Channel ch = selectedChannel();
        closeMenu();
        switch (action) {
            case 1:
                showMenu(true);
                break;
            case 8:
            case 9:
                MainActivity.prefs.edit().putBoolean("pref_key_plugin_window_info_selected", action == 8).apply();
                break;
            case 10:
                saveCustom(ch, "favorite", !ch.favorite);
                break;
            case 12:
                favoritesOnly = !favoritesOnly;
                fillList(null);
                break;
            case 22:
                // An empty search goes back to depth 0; any words go one level deep, so back
                // leaves the filter.
                askText(text(R.string.text_search), InputType.TYPE_CLASS_TEXT, words -> browse(item, () -> item.applyFilter(words), words.isEmpty() ? 0 : 1));
                break;
            case 23:
                // The proxy is stored as typed, trimmed; an empty text turns it off.
                askText(text(R.string.text_set_proxy), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, value -> proxy = value);
                break;
        }
    }

    /** The view (14: list or table) or the decoder for the URL (20) stepped in the list menu. */
    private boolean stepListOption(OptionItem option) {
        if (option.action == 14) {
            MainActivity.prefs.edit().putString("pref_key_plugin_list_view_mode", Integer.toString(option.selected + 1)).apply();
            fillList(null);
        } else
            PlaybackController.saveDecoderForKey(listMenu.getSearchQuery(), option.selected == 0 ? null : getResources().getStringArray(R.array.array_decoder_values)[option.selected - 1]);
        return true;
    }

    /**
     * Opens the main menu, or with false closes the open window.
     */
    public void showMenu(boolean show) {
        if (!show) {
            closeMenu();
            return;
        }
        OsdDialog dialog = new OsdDialog(this, 0.35f, 0.2f, 0.3f, 0f);
        dialog.addItem(titleRow(text(R.string.osd_media_list_menu_window_main_menu)));
        ArrayList<MenuEntry> rows = new ArrayList<MenuEntry>();
        rows.add(row(text(R.string.osd_channels_window_channels), MAIN_CHANNELS));
        rows.add(row(text(R.string.osd_main_menu_vod), MAIN_VOD));
        rows.add(row(text(R.string.osd_main_menu_series), MAIN_SERIES));
        rows.add(row(text(R.string.osd_files_window_files), MAIN_FILES));
        rows.add(row(text(R.string.osd_main_menu_settings), MAIN_SETTINGS));
        rows.add(row(text(R.string.osd_main_menu_exit), MAIN_EXIT));
        dialog.setItems(rows);
        openMenu(dialog);
        // Set after openMenu, which clears it.
        mainMenu = dialog;
    }

    /**
     * Shows the splash until the first list is loaded.
     */
    public void setSplashStart(boolean start) {
        splash = start;
    }

    /**
     * A new channel list: shown in the list window with the selection kept; with showMsg the
     * window opens.
     */
    public void setChannels(ArrayList<Channel> channels, ArrayList<ChannelItem> playlists, boolean showMsg, boolean showEpgUpdated) {
        this.channels = channels;
        this.playlists = playlists;
        // While VOD is shown, the channel rows are filled when the channels are shown again.
        if (!showingVod)
            fillList(null);
        if (showMsg)
            listVisible = true;
        infoBar.playNextAvailable(channels);
        onChannelsSet(showEpgUpdated);
        invalidate();
    }

    /**
     * The VOD list, shown from the main menu.
     */
    public void setChannelsVOD(ArrayList<Channel> channels) {
        vodChannels = channels;
        if (showingVod)
            fillList(null);
    }

    /**
     * Shows or hides the info bar with the status.
     */
    public void toggleInfoBar() {
        infoBar.toggleShow();
    }

    /**
     * Progress of the running load in percent (0: none).
     */
    public void setSplashProgress(float progress, boolean isDownload) {
        this.progress = progress;
    }

    /**
     * Shows a notice for duration ms.
     */
    public void showNotice(String title, String text, int anim, int duration) {
        noticeTitle = title;
        noticeText = text;
        noticeEndMs = System.currentTimeMillis() + duration;
        invalidate();
    }

    /**
     * Settings closed: with layoutChanged the list is laid out again (groups as folders) and the
     * remote-control service follows its setting; with clockChanged the clock follows its settings.
     */
    public void onSettingsClosed(boolean layoutChanged, boolean clockChanged) {
        if (clockChanged)
            readClock();
        if (!layoutChanged)
            return;
        // The folder setting may have changed, so the top level is shown.
        openGroup = null;
        fillList(null);
        MainActivity.instance.updateStandbyService();
    }

    /**
     * Shows that an update pass runs.
     */
    public void setBusy(boolean isBusy) {
        busy = isBusy;
    }

    /**
     * Applies the chosen playlists (one flag per playlist); false when nothing changed.
     */
    public boolean applyPlaylistFilter(ArrayList<Boolean> selected) {
        boolean changed = false;
        // Both lists bound the loop; surplus flags are ignored.
        for (int i = 0; playlists != null && i < playlists.size() && i < selected.size(); i++) {
            ChannelItem playlist = playlists.get(i);
            if (playlist.checked != selected.get(i)) {
                playlist.checked = selected.get(i);
                // Each changed playlist is saved on its own; one reload follows.
                PlaylistUpdater.playlistStore.updatePlaylist(playlist);
                changed = true;
            }
        }
        if (changed)
            MainActivity.instance.updater.requestPartialReload();
        return changed;
    }

    public boolean isSettingsOpen() {
        return ((Activity) getContext()).getFragmentManager().findFragmentByTag(MainActivity.SETTINGS_TAG) != null;
    }

    /**
     * The first list is shown: the splash ends, and the full version plays the last channel when
     * that setting is on.
     */
    public void onInitialLoadDone() {
        splash = false;
        String last = MainActivity.prefs.getString("pref_key_last_channel", null);
        if (MainActivity.fullVersionUnlocked && MainActivity.prefs.getBoolean("pref_key_play_last_channel_at_startup", false) && channels != null) {
            for (Channel ch : channels) {
                // "number,url": the saved list has no numbers, so the URL decides
                if (last != null && last.substring(last.indexOf(',') + 1).equals(ch.url)) {
                    play(ch);
                    break;
                }
            }
        }
        invalidate();
    }

    /**
     * The updater stopped: the lists and windows are cleared.
     */
    public void clearLists() {
        // With the lists null, fillList leaves the window empty.
        channels = vodChannels = null;
        playlists = null;
        fillList(null);
        listVisible = false;
        closeMenu();
    }
}
