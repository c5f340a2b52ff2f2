package com.belrivio.pp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.menu.OsdDialog;
import com.belrivio.pp.menu.OsdMenu;
import com.belrivio.pp.menu.items.MenuItem;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.osd.ConfirmMenu;
import com.belrivio.pp.osd.EpgDetailMenu;
import com.belrivio.pp.osd.FileBrowser;
import com.belrivio.pp.osd.GroupSelectMenu;
import com.belrivio.pp.osd.InfoBar;
import com.belrivio.pp.osd.PlayerMenu;
import com.belrivio.pp.osd.ThemeInfoBar;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.player.PlayerEventListener;

import java.util.ArrayList;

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
    private final MenuItem listTitle = titleRow(null);
    /** The window open over the list (main menu, channel menu, files, a question), or null. */
    OsdMenu menu = null;
    /** The main menu while it is the open window. */
    private OsdDialog mainMenu = null;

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

    public PlayerOverlayView(Context context) {
        super(context);
        infoBar = new ThemeInfoBar(MainActivity.instance.player);
        infoBar.initBar();
        channelList = new OsdMenu(this, 0.05f, 0.08f, 0.42f, 0.84f, ThemeManager.useAccentBackground() ? ThemeManager.windowAccentBg : ThemeManager.windowBg, ThemeManager.selectionBg, ThemeManager.rolloverBg);
        channelList.setScrollable(true);
        channelList.setHeader(listTitle);
    }

    private static MenuItem titleRow(String title) {
        MenuItem item = new MenuItem();
        item.title = title;
        item.textColor = ThemeManager.windowTitle;
        item.background = ThemeManager.windowTitleBg;
        item.alignment = 1;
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
        int index = channelList.getSelectedIndex();
        if (select == null)
            select = selectedChannel();
        ArrayList<Channel> source = showingVod ? vodChannels : channels;
        boolean folders = !showingVod && MainActivity.prefs.getBoolean("pref_key_show_channels_groups_as_folders", false);
        ArrayList<MenuEntry> rows = new ArrayList<MenuEntry>();
        ArrayList<String> groups = new ArrayList<String>();
        if (source != null) {
            for (Channel ch : source) {
                if (folders && openGroup == null && ch.groupTitle != null) {
                    if (groups.contains(ch.groupTitle))
                        continue;
                    groups.add(ch.groupTitle);
                    Channel group = new Channel();
                    group.isGroup = true;
                    group.name = ch.groupTitle;
                    ch = group;
                } else if (folders && openGroup != null && !openGroup.equals(ch.groupTitle))
                    continue;
                MenuItem item = row(ch.number > 0 && !ch.isGroup ? ch.number + ". " + ch.name : ch.name, 0);
                item.icon = ch.isGroup ? ThemeManager.getIcon(0x3f1) : ch.logoImage;
                item.tag = ch;
                rows.add(item);
            }
        }
        listTitle.title = showingVod ? text(R.string.osd_main_menu_vod) : openGroup != null ? openGroup
                : text(folders ? R.string.osd_channels_window_groups : R.string.osd_channels_window_channels);
        channelList.setItems(rows);
        for (int i = 0; i < rows.size(); i++) {
            if (((Channel) ((MenuItem) rows.get(i)).tag).matches(select)) {
                index = i;
                break;
            }
        }
        channelList.setSelection(Math.min(index, rows.size() - 1));
    }

    /** The channel (or group) of the selected list row, or null. */
    private Channel selectedChannel() {
        MenuEntry entry = channelList.getSelectedItem();
        return entry == null ? null : (Channel) ((MenuItem) entry).tag;
    }

    private void showList(boolean vod) {
        showingVod = vod;
        openGroup = null;
        fillList(null);
        listVisible = true;
        closeMenu();
    }

    /** Plays the channel through the program's player and shows it in the info bar. */
    private void play(Channel ch) {
        MainActivity.instance.player.play(ch);
        infoBar.setItem(ch);
        infoBar.onModeChanged(3, 0);
        listVisible = false;
    }

    /** Opens the selected group, or plays the selected channel. */
    private void chooseListRow() {
        Channel ch = selectedChannel();
        if (ch == null)
            return;
        if (ch.isGroup) {
            openGroup = ch.name;
            fillList(null);
        } else
            play(ch);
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
        PlayerMenu channelMenu = new PlayerMenu(this, 0.3f, 0.1f, 0.4f, 0.8f);
        // gap: [menus] the mode (assign and management modes), the view and the other arguments
        // from the list's state.
        channelMenu.showChannelMenu(selectedChannel(), true, true, openGroup != null, 1, 1, false, playlists != null && playlists.size() > 1, null, false);
        openMenu(channelMenu);
    }

    /** Carries out the selected row of the open window. */
    private void chooseMenuRow() {
        if (menu instanceof ConfirmMenu) {
            boolean exit = ((ConfirmMenu) menu).getResult() == 1;
            closeMenu();
            if (exit)
                ((Activity) getContext()).finish();
        } else if (menu instanceof PlayerMenu) {
            if (((PlayerMenu) menu).getSelectedItemId() == 1)
                showMenu(true);
            // gap: [menus] the channel menu's other actions.
        } else if (menu instanceof FileBrowser) {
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
                showList(action == MAIN_VOD);
                break;
            case MAIN_SERIES:
                // gap: [series] the series of the XC playlist (SeriesProvider) in the list window.
                break;
            case MAIN_FILES:
                if (!MainActivity.instance.hasReadStoragePermission())
                    break;
                FileBrowser files = new FileBrowser(this);
                files.setLayout(0.05f, 0.08f, 0.5f, 0.84f);
                files.navigateTo(Environment.getExternalStorageDirectory().getPath());
                openMenu(files);
                break;
            case MAIN_SETTINGS:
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
            MainActivity.instance.player.setPaused(true);
            closeMenu();
        } else if (menu != null) {
            // A question closes only through its answer.
            if (!(menu instanceof ConfirmMenu))
                closeMenu();
        } else if (listVisible && openGroup != null) {
            Channel group = new Channel();
            group.isGroup = true;
            group.name = openGroup;
            openGroup = null;
            fillList(group);
        } else if (listVisible)
            listVisible = false;
        else
            return false;
        return true;
    }

    /**
     * Keys from MainActivity; false leaves the key to the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
                player.setPaused(player.isPlaying());
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                player.stop();
                return true;
        }
        // the windows take keys once the splash is gone
        if (splash)
            return false;
        OsdMenu window = menu != null ? menu : listVisible ? channelList : null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (window == null)
                    return false;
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
                if (!back())
                    return false;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Touches go to TouchInput, where the windows take their gestures as they draw; a tap with
     * nothing shown shows the list.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TouchInput.onTouch(event.getActionMasked(), event.getX(), event.getY());
        if (event.getAction() == MotionEvent.ACTION_UP && !splash && menu == null && !listVisible)
            showList(showingVod);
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
            TouchInput.setPointerOver(false);
            // gap: [epg] EpgListMenu beside the list for the selected channel.
            if (listVisible) {
                int[] hit = channelList.draw(canvas);
                if (hit != null && hit[0] >= 0 && menu == null) {
                    channelList.setSelection(hit[0]);
                    chooseListRow();
                }
            }
            infoBar.draw(canvas);
            if (menu != null) {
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
                canvas.drawArc(rect, (System.currentTimeMillis() / 3) % 360, 270, false, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            if (progress > 0)
                drawProgress(canvas, 0.97f);
        }
        if (System.currentTimeMillis() < noticeEndMs)
            drawNotice(canvas, w, h);
        postInvalidateDelayed(FRAME_MS);
    }

    /** The progress bar of the running load at the given height. */
    private void drawProgress(Canvas canvas, float top) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        rect.set(w * 0.3f, h * top, w * 0.7f, h * (top + 0.012f));
        paint.setColor(ThemeManager.windowBg);
        canvas.drawRect(rect, paint);
        rect.right = rect.left + w * 0.4f * Math.min(progress, 100) / 100;
        paint.setColor(ThemeManager.selectionBg);
        canvas.drawRect(rect, paint);
    }

    private void drawNotice(Canvas canvas, int w, int h) {
        rect.set(w * 0.5f, h * 0.04f, w * 0.96f, h * 0.18f);
        paint.setColor(ThemeManager.windowBg);
        canvas.drawRoundRect(rect, h * 0.01f, h * 0.01f, paint);
        paint.setTextSize(h * 0.04f);
        paint.setColor(ThemeManager.windowTitle);
        paint.setFakeBoldText(true);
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
     * Closes the EPG info window (EpgDetailMenu) when it is open.
     */
    public void closeEpgInfo() {
        if (menu instanceof EpgDetailMenu)
            closeMenu();
    }

    /**
     * A group chosen in GroupSelectMenu; null means the selected row.
     */
    public void onGroupChosen(String group, boolean b) {
        // gap: [menus]
    }

    /**
     * One step back, as the back gesture of a window: the previous folder of the file browser,
     * otherwise what the back key does.
     */
    public void stepBack(boolean b, int steps) {
        for (int i = 0; i < steps; i++) {
            if (menu instanceof FileBrowser)
                ((FileBrowser) menu).goBack();
            else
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
            else if (menu == null && listVisible && selectedChannel() != null && selectedChannel().isGroup)
                chooseListRow();
        }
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
        if (!showingVod)
            fillList(null);
        if (showMsg)
            listVisible = true;
        infoBar.playNextAvailable(channels);
        // gap: [menus] showEpgUpdated: the view of the assign and management modes.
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
    public void onStatusTap() {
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
     * remote-control service follows its setting. The info bar reads the clock settings itself.
     */
    public void onResumeState(boolean layoutChanged, boolean clockChanged) {
        if (!layoutChanged)
            return;
        openGroup = null;
        fillList(null);
        MainActivity.instance.updateStandbyService();
    }

    /**
     * Shows that an update pass runs.
     */
    public void setChannelSort(boolean isBusy) {
        busy = isBusy;
    }

    /**
     * Applies the chosen playlists (one flag per playlist); false when nothing changed.
     */
    public boolean applyPlaylistFilter(ArrayList<Boolean> selected) {
        boolean changed = false;
        for (int i = 0; playlists != null && i < playlists.size() && i < selected.size(); i++) {
            ChannelItem playlist = playlists.get(i);
            if (playlist.checked != selected.get(i)) {
                playlist.checked = selected.get(i);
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
                if ((ch.number + "," + ch.url).equals(last)) {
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
    public void onPause() {
        channels = vodChannels = null;
        playlists = null;
        fillList(null);
        listVisible = false;
        closeMenu();
    }
}
