/*
 * Robolectric tests of the channel menu: each writes M3U playlists, and sometimes EPG programmes,
 * where the program reads them, starts MainActivity, swaps its player for one that only records
 * what is played, and waits until loading has finished. Actions are picked by number through the
 * MENU key and then driven with key events and dialog answers. The checks look at the channel list
 * titles, preferences, saved order files, caches and the recorded plays. After each test the
 * static PIN check time is reset and the activity is stopped.
 */
package com.belrivio.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belrivio.pp.MainActivityTest.titles;
import static com.belrivio.pp.MainActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.belrivio.pp.archive.ArchiveUtils;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.channels.ChannelFilter;
import com.belrivio.pp.database.EpgDatabase;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.epg.CatchupSettings;
import com.belrivio.pp.epg.EpgEntry;
import com.belrivio.pp.epg.EpgSource;
import com.belrivio.pp.logo.LogoResolver;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.menu.OsdMenu;
import com.belrivio.pp.menu.items.MenuItem;
import com.belrivio.pp.menu.items.OptionItem;
import com.belrivio.pp.menu.items.OsdProgressBar;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.osd.GroupSelectMenu;
import com.belrivio.pp.osd.OsdOptionsMenu;
import com.belrivio.pp.player.MediaCache;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.util.FileDownloader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The channel menu's actions, chosen with keys in the program as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelMenuTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlayerOverlayView overlay;
    /**
     * Filled by the stub player: a channel's name for a live play, the catchup URL for an archive
     * play.
     */
    private final ArrayList<String> played = new ArrayList<>();

    @After
    public void stop() throws InterruptedException {
        // With it at 0 the next play of a locked channel asks for the PIN again, which the first
        // test relies on; left set, it would leak into the next test.
        PlayerOverlayView.lastPinCheck = 0;
        if (controller != null)
            MainActivityTest.stop(controller);
    }

    /** Starts the program with the preferences on and the M3U playlists ("name/group,...") downloaded. */
    private void start(String[] prefs, String... playlists) throws Exception {
        // Set before the activity exists because the playlist database and the later pref writes
        // use these statics.
        MainActivity.appContext = app;
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each listed key is switched on; no key is ever switched off here.
        for (String key : prefs)
            MainActivity.prefs.edit().putBoolean(key, true).commit();
        app.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, 0).edit().putString("account_type", "playlist").commit();
        PlaylistDatabase db = new PlaylistDatabase(app);
        db.openDatabase();
        // Playlists are numbered from 1, so the i-th string becomes playlist Pi with file
        // "playlist" + i.
        for (int i = 1; i <= playlists.length; i++) {
            ChannelItem p = new ChannelItem();
            p.numPref = i;
            p.format = 1;
            p.name = "P" + i;
            db.addPlaylist(p);
            String m3u = playlists[i - 1].replaceAll("(\\w+)/(\\w+)( [^,]*)?,?", "#EXTINF:-1 group-title=\"$2\"$3,$1\nhttp://127.0.0.1:1/$1\n");
            // Written at FileDownloader's local path for the playlist so the activity finds it
            // already present.
            Files.write(new File(FileDownloader.getLocalPath("playlist" + i)).toPath(), m3u.getBytes("UTF-8"));
        }
        db.close();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Replaced after setup, so only plays made after start returns are recorded.
        activity.player = new PlaybackController() {
            @Override
            public void play(Channel item) {
                played.add(item.catchupOffset == 0 ? item.name : ArchiveUtils.buildCatchupUrl(item, resolveUrl(item)));
            }
        };
        overlay = activity.overlay;
        // The splash being gone and the updater accepting a channel is taken as the sign that
        // loading has finished.
        waitFor(() -> !overlay.splash && activity.updater.insertChannel(new Channel()) != null);
    }

    private Channel selected() {
        // The channel is carried as the tag of the selected row.
        return (Channel) ((MenuItem) overlay.channelList.getSelectedItem()).tag;
    }

    private void key(int... codes) {
        for (int code : codes) {
            // A down and an up event per code, as a real key press sends.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /** Opens the channel menu, selects the row of the action and presses the keys (OK if none). */
    private void choose(int action, int... keys) {
        key(KeyEvent.KEYCODE_MENU);
        ArrayList<MenuEntry> rows = overlay.menu.getItems();
        for (int i = 0; i < rows.size(); i++) {
            // If several rows share the action the last one is selected; the assert below fails
            // the test when none has it.
            if (((MenuItem) rows.get(i)).action == action)
                overlay.menu.setSelection(i);
        }
        assertEquals(action, ((MenuItem) overlay.menu.getSelectedItem()).action);
        // With no keys given, DPAD_CENTER serves as OK.
        key(keys.length == 0 ? new int[] {KeyEvent.KEYCODE_DPAD_CENTER} : keys);
    }

    private void answer(String text) {
        // Always the most recent dialog, so it must be the one the last action opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button posted before the test checks its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Channel channel(String name, String group) {
        // Only name and group are set, as a fresh load would give them before ChannelFilter
        // applies the saved state.
        Channel ch = new Channel();
        ch.name = name;
        ch.groupTitle = group;
        return ch;
    }

    /** Puts the EPG channel in epg.db with programmes P0, P1, ... of 2 hours from start (ms). */
    private void epg(String name, long start, int count) {
        MainActivity.appContext = app;
        EpgDatabase db = new EpgDatabase(app);
        db.openDatabase();
        EpgSource source = new EpgSource();
        // Both the source number and the channel ids are fixed, so each test calls this at most
        // once for its channel name.
        source.numPref = 1;
        long id = db.addSource(source);
        CatchupSettings channel = new CatchupSettings();
        // The EPG channel matches by both id and name equal to the given name.
        channel.tvgId = channel.tvgName = name;
        long channelId = db.reviveChannel(id, channel);
        for (int i = 0; i < count; i++) {
            EpgEntry p = new EpgEntry();
            p.title = "P" + i;
            // Programmes are back to back, 7,200,000 ms (2 hours) each: start S and count 3 give
            // P0 at S, P1 at S+2h, P2 at S+4h.
            p.start = start + i * 7200000L;
            p.stop = p.start + 7200000;
            db.insertProgramme(channelId, id, p);
        }
        db.close();
    }

    /** Whether the EPG list beside the channel list, as drawn, marks its last programme. */
    private boolean marked() throws Exception {
        // Drawing lays out the EPG list so its rows' icons are set; a 960 by 540 bitmap serves as
        // the screen.
        overlay.draw(new Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888)));
        // Both fields are private, hence the reflection; a non-null icons list on the last row
        // counts as a mark.
        Field list = PlayerOverlayView.class.getDeclaredField("epgList"), icons = OsdProgressBar.class.getDeclaredField("icons");
        list.setAccessible(true);
        icons.setAccessible(true);
        ArrayList<MenuEntry> rows = ((OsdMenu) list.get(overlay)).getItems();
        return icons.get(rows.get(rows.size() - 1)) != null;
    }

    @Test
    public void favouritesLockWithPinSearchViewAndDecoder() throws Exception {
        start(new String[0], "One/News,Two/Sport,Three/News");
        assertEquals("1. One* 2. Two 3. Three", titles(overlay.channelList));
        choose(4);
        choose(11);
        assertEquals("1. One*", titles(overlay.channelList));
        choose(11);
        MainActivity.prefs.edit().putString("pref_key_pin", "12").commit();
        choose(5);
        // A wrong PIN leaves the channel unlocked; the right one locks it.
        answer("99");
        assertFalse(selected().locked);
        choose(5);
        answer("12");
        assertTrue(selected().locked);
        // After the PIN check time is reset, the next OK on the locked channel asks for the PIN,
        // and only the right answer adds the second play.
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        PlayerOverlayView.lastPinCheck = 0;
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("[One]", played.toString());
        answer("12");
        assertEquals("[One, One]", played.toString());
        // as the next start reads it
        ArrayList<Channel> next = new ArrayList<>(Arrays.asList(channel("One", "News")));
        ChannelFilter.apply(next, false, true);
        assertTrue(next.get(0).favorite && next.get(0).locked);

        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose(17);
        // The search text matches case-insensitively here, "thr" selecting Three.
        answer("thr");
        assertEquals("3. Three", ((MenuItem) overlay.channelList.getSelectedItem()).title);
        choose(13, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BACK);
        assertEquals("3", MainActivity.prefs.getString("pref_key_channels_list_view_mode", null));
        choose(19, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The decoder choice is stored in MediaCache under the channel's resolved URL.
        assertEquals("native", MediaCache.get(PlaybackController.resolveUrl(selected())).decoder);
    }

    @Test
    public void selectPlaylistsLeavesOutTheUnchecked() throws Exception {
        start(new String[0], "One/News", "Two/Sport");
        choose(7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // the row laid out, then tapped
        dialog.getListView().getAdapter().getView(1, null, dialog.getListView());
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reload after the dialog runs asynchronously, hence the wait instead of a direct
        // assert.
        waitFor(() -> titles(overlay.channelList).equals("1. One*"));
    }

    @Test
    public void epgAssignPicksTheEpgChannelAndTheShiftMovesIt() throws Exception {
        // One hour ago rounded down to a whole second, so the only 2-hour programme is on now and
        // the one-hour shift lands on an exact value.
        long start = System.currentTimeMillis() / 1000 * 1000 - 3600000;
        epg("Evening", start, 1);
        start(new String[] {"pref_key_epgs_assign_mode"}, "One/News");
        choose(2);
        // With the assign mode on, action 2 lists the EPG channels to assign.
        assertEquals("Evening*", titles(overlay.menu));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("P0", selected().currentEpg.title);
        choose(21, KeyEvent.KEYCODE_DPAD_RIGHT);
        // One press of RIGHT with action 21 moves the programme start by 3,600,000 ms.
        assertEquals(start + 3600000, selected().epg.programmes.get(0).start);
    }

    @Test
    public void reminderEpgPreviewAndArchiveOfTheNormalMode() throws Exception {
        // Three hours ago, rounded to a whole second so start / 1000 is exact: P0 runs from -3h to
        // -1h, P1 is on now, P2 starts in one hour and is the last row.
        long start = System.currentTimeMillis() / 1000 * 1000 - 10800000;
        epg("One", start, 3);
        start(new String[0], "One/News catchup=\"default\" catchup-days=\"1\" catchup-source=\"http://127.0.0.1:1/One?utc={utc}\"");
        assertFalse(marked());
        // on the next programme, marked in the EPG list, then cancelled
        choose(16);
        assertTrue(marked());
        choose(16);
        assertFalse(marked());
        choose(3);
        assertFalse(overlay.epgVisible);
        choose(2);
        assertTrue(overlay.epgVisible);
        // the free version's preview stays off
        choose(27);
        assertFalse(MainActivity.prefs.getBoolean("pref_key_preview", false));
        // the programme before the one on now, chosen in the EPG list, plays from its start;
        // chosen in the list, the channel plays live again
        key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP);
        choose(24);
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        // The catchup URL's utc is P0's start in seconds.
        assertEquals("[http://127.0.0.1:1/One?utc=" + start / 1000 + ", One]", played.toString());
    }

    @Test
    public void logosCheckAssignsALogosDirFileAndAdaptiveSortingPutsTheMostPlayedFirst() throws Exception {
        start(new String[] {"pref_key_logos_assign_mode"}, "One/A,Two/A");
        File logos = new File(app.getFilesDir(), "logos");
        logos.mkdirs();
        new File(logos, "b.png").createNewFile();
        // The logos folder holds just b.png, so the check and the assign list can only offer that
        // file.
        MainActivity.prefs.edit().putString("pref_key_logos_dir", logos.getPath()).commit();
        choose(18);
        choose(2);
        assertEquals("b.png*", titles(overlay.menu));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("b.png", LogoResolver.findLogoUrl("One"));
        MediaCache.CacheEntry hits = new MediaCache.CacheEntry();
        hits.hits = 3;
        // Three hits on Two's stream URL make it the most played for the adaptive sorting.
        MediaCache.put("http://127.0.0.1:1/Two", hits);
        choose(15);
        waitFor(() -> titles(overlay.channelList).equals("1. Two 2. One*"));
    }

    @Test
    public void channelsManagementMovesSortsSavesAndDrops() throws Exception {
        start(new String[] {"pref_key_channels_management_mode"}, "One/A,Two/B,Three/A");
        // OK picks One, DOWN moves it below Two and OK drops it; the numbers keep each channel's
        // first position.
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("2. Two 1. One* 3. Three", titles(overlay.channelList));
        choose(25);
        // Saving writes the current order by name to channelsOrder.txt.
        assertEquals("[Two, One, Three]", FileDownloader.readLines(new File(app.getFilesDir(), "channelsOrder.txt")).toString());
        choose(26);
        assertEquals("1. One* 3. Three 2. Two", titles(overlay.channelList));
        // After action 26 reordered the list, BACK, DOWN and OK bring back the saved order.
        key(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("2. Two 1. One* 3. Three", titles(overlay.channelList));
    }

    @Test
    public void groupsManagementHidesAGroupAndMovesIntoANewOne() throws Exception {
        start(new String[] {"pref_key_groups_management_mode"}, "One/A,Two/B");
        choose(6);
        choose(2);
        assertTrue(overlay.menu instanceof GroupSelectMenu);
        key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        answer("C");
        choose(25);
        // The saved groups order lists the new group C in place of A.
        assertEquals("[C, B]", FileDownloader.readLines(new File(app.getFilesDir(), "groupsOrder.txt")).toString());
        ArrayList<Channel> next = new ArrayList<>(Arrays.asList(channel("One", "A"), channel("Three", "A")));
        ChannelFilter.apply(next, false, true);
        // Of two channels in group A, the filter keeps one, now in group C.
        assertEquals(1, next.size());
        assertEquals("C", next.get(0).groupTitle);
    }

    @Test
    public void aVideoOptionKeyShowsTheNewValue() throws Exception {
        start(new String[0], "One/News");
        key(KeyEvent.KEYCODE_PROG_RED);
        assertTrue(overlay.menu instanceof OsdOptionsMenu);
        // The second row of the options menu starts at the value "original".
        assertEquals("original", ((OptionItem) overlay.menu.getItems().get(1)).values[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After 4 seconds without keys the options menu has closed.
        assertNull(overlay.menu);
    }
}
