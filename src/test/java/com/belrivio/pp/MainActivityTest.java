/*
 * Drives MainActivity with keys on a stored playlist. launch first stores an account and channels
 * through store, starts the activity from a saved state, swaps in a player that records each
 * chosen channel into played, and waits through waitFor until the splash ends. Tests then send key
 * presses and read the menus through titles, where the selected row ends with "*". InfoBarTest and
 * SeriesListTest call launch, stop, waitFor and titles as well.
 */
package com.belrivio.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.menu.OsdMenu;
import com.belrivio.pp.menu.items.MenuItem;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.osd.ConfirmMenu;
import com.belrivio.pp.osd.PlayerMenu;
import com.belrivio.pp.player.PlaybackController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application Robolectric creates for each test; its shadow shows the activities started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Channels the recording player got, in the order they were chosen.
     */
    private final ArrayList<Channel> played = new ArrayList<>();

    @After
    public void tearDown() throws InterruptedException {
        // withoutAccountTheLoginOpens never sets controller, so there is nothing to stop then.
        if (controller != null)
            stop(controller);
    }

    /** Ends the activity as the system does and waits for its updater thread to end. */
    public static void stop(ActivityController<MainActivity> controller) throws InterruptedException {
        // The updater is read before the activity ends and joined after, for at most 10 s, so its
        // thread does not run on into the next test.
        PlaylistUpdater updater = controller.get().updater;
        controller.pause().stop().destroy();
        if (updater != null)
            updater.join(10000);
    }

    private PlayerOverlayView startPlayer(String... channels) throws InterruptedException {
        controller = launch(played, channels);
        activity = controller.get();
        return activity.overlay;
    }

    /**
     * Stores the channels as store does, then starts the program as the system restores it (a
     * quick start: the updater shows the saved list and loads nothing), chosen channels going to
     * played, and waits until the saved list is shown.
     */
    public static ActivityController<MainActivity> launch(final List<Channel> played, String... channels) throws InterruptedException {
        store(channels);
        // Passing a Bundle makes setup restore the activity from a saved state.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup(new Bundle());
        MainActivity activity = controller.get();
        // Set after setup but before the splash ends, so every channel chosen from the shown list
        // reaches played rather than a real player.
        activity.player = new PlaybackController() {
            @Override
            public void play(Channel item) {
                played.add(item);
            }
        };
        // Fails the test if the splash is still up after waitFor's 30 s.
        waitFor(() -> !activity.overlay.splash);
        return controller;
    }

    /** Stores an account and, as PlaylistUpdater saves them, the channels "name/group". */
    public static void store(String... channels) {
        Application app = RuntimeEnvironment.getApplication();
        // Static fields the program reads, set here because store runs before any activity exists.
        MainActivity.appContext = app;
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Without this account type the activity opens the login instead, as
        // withoutAccountTheLoginOpens shows.
        app.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE).edit().putString("account_type", "playlist").commit();
        PlaylistDatabase db = new PlaylistDatabase(app);
        db.openDatabase();
        ChannelItem playlist = new ChannelItem();
        playlist.numPref = 1;
        // The id the database gives the playlist is kept so each channel below points to a stored
        // playlist.
        playlist.id = db.addPlaylist(playlist);
        ArrayList<Channel> list = new ArrayList<>();
        for (String c : channels) {
            Channel ch = new Channel();
            ch.playlist = playlist;
            // Each argument must hold a "/"; without one, index 1 of the split is out of bounds
            // and the call throws.
            ch.name = c.split("/")[0];
            ch.groupTitle = c.split("/")[1];
            // The URL is built from the name, so every channel stored here has its own URL.
            ch.url = "http://127.0.0.1:1/" + ch.name;
            list.add(ch);
        }
        db.saveChannels(list, null);
        db.close();
    }

    /** Runs what the program's threads post to the main looper until the state is reached (at most 30 s). */
    public static void waitFor(BooleanSupplier done) {
        // At most 600 rounds of 50 ms, that is 30 s; each round sleeps so the program's threads
        // can post, then runs what they posted on the main looper.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with the state still unreached once the rounds run out.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Titles joined by spaces, the selected one marked, for example "One* Two Three".
     */
    static String titles(OsdMenu window) {
        StringBuilder s = new StringBuilder();
        for (MenuEntry e : window.getItems())
            s.append(((MenuItem) e).title).append(e == window.getSelectedItem() ? "*" : "").append(' ');
        return s.toString().trim();
    }

    /**
     * Down and up, as one press on a remote.
     */
    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void withoutAccountTheLoginOpens() {
        // No store call, so no account type is saved and the activity must send the user to the
        // login and finish before starting its updater.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(InfaLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(main.updater);
    }

    @Test
    public void savedChannelsShowAndKeysReachTheMainMenu() throws InterruptedException {
        PlayerOverlayView overlay = startPlayer("One/News", "Two/Sport", "Three/News");
        assertFalse(overlay.splash);
        assertTrue(overlay.listVisible);
        assertEquals("One* Two Three", titles(overlay.channelList));
        // One step down moves the mark from One to Two.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("One Two* Three", titles(overlay.channelList));
        // Choosing Two plays it and hides the list.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Two", played.get(0).name);
        assertFalse(overlay.listVisible);
        // with the list shown, menu opens the channel menu, whose first row opens the main menu
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(overlay.menu instanceof PlayerMenu);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Four downs from Channels reach Settings; settingsOpenOverThePlayerAndBackClosesThem
        // relies on this order.
        assertEquals("Main menu Channels* VOD Series Files Settings Exit", titles(overlay.menu));
        key(KeyEvent.KEYCODE_DPAD_UP);
        // Choosing the row one step up from Channels opens a question, and the centre key at 422
        // answers it so the activity finishes.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(overlay.menu instanceof ConfirmMenu);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue("a question closes only through its answer", overlay.menu instanceof ConfirmMenu);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void groupsAsFoldersOpenAndBackSelectsTheGroupLeft() throws InterruptedException {
        // Set before launch so the first list shows groups instead of channels.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_show_channels_groups_as_folders", true).commit();
        PlayerOverlayView overlay = startPlayer("One/News", "Two/Sport", "Three/News");
        // Groups appear in the order their first channel was stored.
        assertEquals("News* Sport", titles(overlay.channelList));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("One* Three", titles(overlay.channelList));
        // Opening a folder lists its channels and plays nothing.
        assertTrue(played.isEmpty());
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Two*", titles(overlay.channelList));
        key(KeyEvent.KEYCODE_BACK);
        // Back from Sport's folder returns to the groups with Sport, the group just left,
        // selected.
        assertEquals("News Sport*", titles(overlay.channelList));
        key(KeyEvent.KEYCODE_BACK);
        // Back at the group level hides the list.
        assertFalse(overlay.listVisible);
    }

    @Test
    public void aNewListKeepsTheSelectedChannel() throws InterruptedException {
        PlayerOverlayView overlay = startPlayer("One/News", "Two/Sport", "Three/News");
        // Up from the first row wraps to Three, the last.
        key(KeyEvent.KEYCODE_DPAD_UP);
        ArrayList<Channel> reordered = new ArrayList<>();
        for (MenuEntry e : overlay.channelList.getItems())
            reordered.add(0, new Channel((Channel) ((MenuItem) e).tag));
        overlay.setChannels(reordered, null, false, false);
        assertEquals("Three* Two One", titles(overlay.channelList));
        // the selected channel gone, the row stays where it was
        reordered.remove(0);
        // With Three gone the selection stays at index 0, which is now Two.
        overlay.setChannels(reordered, null, false, false);
        assertEquals("Two* One", titles(overlay.channelList));
    }

    @Test
    public void settingsOpenOverThePlayerAndBackClosesThem() throws InterruptedException {
        PlayerOverlayView overlay = startPlayer("One/News");
        // Opens the main menu with Channels selected; four downs reach Settings.
        overlay.showMenu(true);
        for (int i = 0; i < 4; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Runs the posted fragment work so the settings are really open before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay.isSettingsOpen());
        assertNull(overlay.menu);
        // Back closes only the settings, leaving the activity running.
        key(KeyEvent.KEYCODE_BACK);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overlay.isSettingsOpen());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void thePendingChannelOfThePlayerPlays() throws InterruptedException {
        PlayerOverlayView overlay = startPlayer("One/News");
        Channel pending = new Channel();
        // The channel passed with event 11 is played exactly once: played holds only it.
        overlay.notifyListener(11, pending);
        assertEquals("[" + pending + "]", played.toString());
    }
}
