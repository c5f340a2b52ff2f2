/*
 * Checks what the overlay draws once a channel is chosen or the settings close. chooseAndDraw
 * starts MainActivity through MainActivityTest.launch, gives the selected channel two two-hour
 * programmes around the current time, chooses it with the centre key and draws one frame, so the
 * private fields of the info bar hold what it last drew. The paid flag and fullVersionUnlocked are
 * static, so each test sets them first and stop resets them.
 */
package com.belrivio.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.KeyEvent;

import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.epg.CatchupSettings;
import com.belrivio.pp.epg.EpgEntry;
import com.belrivio.pp.menu.items.MenuItem;
import com.belrivio.pp.osd.InfoBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import billing.Billing;

/** The info bar of a channel chosen in the list and the clock, as the overlay draws them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoBarTest {
    /**
     * Milliseconds in one hour.
     */
    private static final long HOUR = 3600000;
    /**
     * Top of the previous hour: at 10:25 this is 09:00, so "Now" runs 09:00-11:00 and covers the
     * current time, and "Later" runs 11:00-13:00.
     */
    private final long start = (System.currentTimeMillis() / HOUR - 1) * HOUR;
    private ActivityController<MainActivity> controller;

    /**
     * Resets the static flags before ending the activity, so a paid test cannot make the next
     * test's bar visible.
     */
    @After
    public void stop() throws InterruptedException {
        Billing.setPaidForTest(false);
        MainActivity.fullVersionUnlocked = false;
        MainActivityTest.stop(controller);
    }

    /** Starts the program, gives the first channel a programme now and one next, chooses it and draws a frame. */
    private InfoBar chooseAndDraw() throws InterruptedException {
        // 24-hour clock, so the drawn times match the %tR format in the assertion (09:00, not 9:00
        // AM).
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        controller = MainActivityTest.launch(new ArrayList<>(), "One/News", "Two/News");
        PlayerOverlayView overlay = controller.get().overlay;
        // Right after launch the first row, "One", is selected; its menu row carries the Channel
        // as its tag.
        Channel one = (Channel) ((MenuItem) overlay.channelList.getSelectedItem()).tag;
        one.epg = new CatchupSettings();
        for (String title : new String[] {"Now", "Later"}) {
            EpgEntry e = new EpgEntry();
            e.title = title;
            // The list size gives the offset: the first entry starts at start, the second two
            // hours later.
            e.start = start + one.epg.programmes.size() * 2 * HOUR;
            e.stop = e.start + 2 * HOUR;
            one.epg.programmes.add(e);
        }
        // The centre key chooses the selected channel, which hands it to the info bar.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // The bar fills its text fields only while it draws, so one frame is needed before the
        // fields are read.
        overlay.draw(new Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)));
        return getField(overlay, "infoBar");
    }

    @Test
    public void theFreeVersionKeepsTheBarHidden() throws InterruptedException {
        InfoBar bar = chooseAndDraw();
        // With false the bar counts as showing for its timeout; with true it does not, and
        // lastStatusText stays null, so the free version draws no text.
        assertTrue("shown for its timeout", bar.isShowing(false));
        assertFalse(bar.isShowing(true));
        assertNull("nothing drawn", getField(bar, "lastStatusText"));
    }

    @Test
    public void theFullVersionShowsTheChannelAndItsNowAndNextWithTimes() throws InterruptedException {
        Billing.setPaidForTest(true);
        InfoBar bar = chooseAndDraw();
        // Channel name and current programme title, for example "One Now".
        assertEquals("One Now", getField(bar, "lastStatusText") + " " + getField(bar, "lastCurrentTitle"));
        assertEquals("Later", getField(getField(bar, "nextTitleView"), "text"));
        // The bar's start and end times of the current programme, for example "09:00-11:00" in the
        // 10:25 case.
        assertEquals(String.format("%tR-%tR", start, start + 2 * HOUR), getField(bar, "startTimeText") + "-" + getField(bar, "endTimeText"));
    }

    @Test
    public void theClockShowsInTheChosenCornerOnceTheSettingsCloseWithItOn() throws InterruptedException {
        // This test reaches the clock settings through the settings screen, so it launches without
        // chooseAndDraw.
        controller = MainActivityTest.launch(new ArrayList<>(), "One/News");
        MainActivity main = controller.get();
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        // One pass with the clock off, then one with it on; each pass changes the preferences
        // while the settings are open.
        for (boolean on : new boolean[] { false, true }) {
            main.showSettings();
            // Commits the settings fragment now so that popBackStackImmediate below has something
            // to close.
            main.getFragmentManager().executePendingTransactions();
            MainActivity.prefs.edit().putBoolean("pref_key_show_clock", on).putString("pref_key_clock_position", "bottom_left").commit();
            main.getFragmentManager().popBackStackImmediate();
            // Clears the frame to transparent, so any non-zero pixel is something the overlay
            // drew.
            frame.eraseColor(0);
            main.overlay.draw(new Canvas(frame));
            // The pixel 20 px from the left and 15 px above the bottom of the 640x360 frame lies
            // in the bottom-left corner and must be drawn only when the clock is on.
            assertEquals(on, frame.getPixel(20, 345) != 0);
        }
    }
}
