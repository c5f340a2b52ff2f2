/*
 * Robolectric tests that draw the on-screen windows into a 1280x720 ARGB bitmap and check colours
 * at fractional positions, then feed finger presses through the static TouchInput and read what
 * each window's draw call answers. Every frame first erases the bitmap to black, so a pixel check
 * sees only the window just drawn. The overlay built in start() records its group, back and
 * forward callbacks in calls, so tests can check which of them the menus invoked. A touch needs a
 * frame between press and release; the release is answered by the next frame the test draws.
 */
package com.belrivio.pp.osd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.TouchInput;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.epg.CatchupSettings;
import com.belrivio.pp.epg.EpgEntry;
import com.belrivio.pp.menu.OsdMenu;
import com.belrivio.pp.util.ResourceCache;
import com.belrivio.pp.widget.Timeline;
import com.belrivio.pp.widget.timeline.IntegratedTimeline;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The osd windows drawn into a bitmap, and taps and swipes fed through TouchInput. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OsdDrawingTest {
    /**
     * Size of the shared bitmap; px and touch turn fractions of the canvas into pixels with these.
     */
    private static final int W = 1280, H = 720;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled by the overlay's three overridden callbacks, in the order the windows invoke them.
     */
    private final ArrayList<String> calls = new ArrayList<String>();
    private final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    private PlayerOverlayView overlay;

    @Before
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Preferences are cleared so each test starts from default theme and transparency values.
        MainActivity.prefs.edit().clear().commit();
        // Drops resources cached by an earlier test, so theme values are read again from the
        // cleared preferences.
        ResourceCache.clear();
        // TouchInput is used through static methods, so a cancel first drops any press an earlier
        // test left open.
        TouchInput.onTouch(MotionEvent.ACTION_CANCEL, 0f, 0f);
        // the player the program makes before its overlay (with no account it opens the login instead)
        MainActivity.instance.player = new com.belrivio.pp.player.PlaybackController();
        // An anonymous subclass replaces the overlay's own handling of these three callbacks with
        // a record in calls.
        overlay = new PlayerOverlayView(MainActivity.instance) {
            @Override
            public void onGroupChosen(String group, boolean b) {
                calls.add("chosen " + group);
            }

            @Override
            public void stepBack(boolean b, int steps) {
                calls.add("back");
            }

            @Override
            public void stepForward(boolean b, int steps) {
                calls.add("forward");
            }
        };
    }

    /**
     * Answers whatever the menu's draw returns: null when the menu has nothing to report, as the
     * first frame of the group test expects.
     */
    private int[] frame(OsdMenu menu) {
        bitmap.eraseColor(Color.BLACK);
        return menu.draw(new Canvas(bitmap));
    }

    /** A finger from one point to another (fractions of the canvas) with a frame while it is down. */
    private void touch(OsdMenu menu, float x0, float y0, float x1, float y1) {
        // The frame drawn while the finger is down lets the window see where the press started;
        // the caller's next frame sees the release.
        TouchInput.onTouch(MotionEvent.ACTION_DOWN, x0 * W, y0 * H);
        frame(menu);
        TouchInput.onTouch(MotionEvent.ACTION_UP, x1 * W, y1 * H);
    }

    /**
     * Fractions are rounded to whole pixels, for example (0.51, 0.11) gives pixel (653, 79).
     */
    private int px(float x, float y) {
        return bitmap.getPixel(Math.round(x * W), Math.round(y * H));
    }

    @Test
    public void groupMenuDrawsTheThemeAndStepsOnGestures() {
        GroupSelectMenu menu = new GroupSelectMenu(overlay);
        menu.setLayout(0.5f, 0.1f, 0.4f, 0f);
        menu.setGroups(new ArrayList<String>(Arrays.asList("News", "Sport")));
        menu.selectGroup("News");
        assertNull(frame(menu));
        // Header from 0.105 (top inset), rows of 0.0625 below it, each inset by one step.
        assertEquals(ThemeManager.windowTitleBg, px(0.51f, 0.11f));
        assertEquals(ThemeManager.selectionBg, px(0.515f, 0.24f));
        assertEquals(ThemeManager.getIcon(2315).getPixel(24, 24), bitmap.getPixel(673, 145));

        // A press at (128, 216) lies left of a window that starts at half the width.
        touch(menu, 0.1f, 0.3f, 0.1f, 0.3f);
        assertNull("a tap beside the window stays for the overlay", frame(menu));
        // The press the window did not claim is still waiting in TouchInput for another taker.
        assertNotNull(TouchInput.takeGesture(null));

        // A tap at 0.33 of the height lands on the second group row, so Sport becomes the
        // selection and slot 0 of the answer is 2.
        touch(menu, 0.7f, 0.33f, 0.7f, 0.33f);
        assertEquals(2, frame(menu)[0]);
        assertEquals("Sport", menu.getSelectedGroup());
        // A downward drag answers 2 in slot 4 and an upward drag answers 1, and each also invokes
        // the matching step callback on the overlay.
        touch(menu, 0.7f, 0.2f, 0.7f, 0.35f);
        assertEquals(2, frame(menu)[4]);
        touch(menu, 0.7f, 0.35f, 0.7f, 0.2f);
        assertEquals(1, frame(menu)[4]);
        // A null group is chosen first, then stepBack follows the downward drag and stepForward
        // the upward one.
        assertEquals(Arrays.asList("chosen null", "back", "forward"), calls);
    }

    @Test
    public void epgListMovesThroughProgrammesOnTapsAndSwipes() {
        long now = System.currentTimeMillis();
        Channel channel = new Channel();
        channel.name = "One";
        channel.epg = new CatchupSettings();
        for (int i = 0; i < 5; i++) {
            EpgEntry e = new EpgEntry();
            // Programme i runs from now minus 90 minutes plus i hours, so P1 spans now minus 30
            // minutes to now plus 30 minutes and is the one on air.
            e.start = now - 1800000L + (i - 1) * 3600000L;
            e.stop = e.start + 3600000L;
            e.title = "P" + i;
            channel.epg.programmes.add(e);
        }
        EpgListMenu menu = new EpgListMenu(overlay);
        menu.setLayout(0.5f, 0.1f, 0.45f, 0f);
        menu.setChannel(channel);
        frame(menu);
        // With no input yet, the list selects the programme on air.
        assertEquals("P1", menu.getSelectedProgram().title);
        assertEquals(ThemeManager.epgProgrammeSelectedBg, px(0.51f, 0.24f));

        // Rows P0..P4 from 0.1675; a tap on P2 selects it.
        touch(menu, 0.7f, 0.325f, 0.7f, 0.325f);
        assertEquals(2, frame(menu)[0]);
        // The tap was answered by the previous frame; this frame draws the new selection, which
        // the pixel check below reads.
        frame(menu);
        assertEquals("P2", menu.getSelectedProgram().title);
        assertEquals("browsing away from live", ThemeManager.epgProgrammeShiftedSelectedBg, px(0.51f, 0.24f));

        // A leftward drag of 448 pixels answers 201 in slot 1 and moves the selection to the next
        // programme; the rightward drag below answers 101 and moves back.
        touch(menu, 0.9f, 0.3f, 0.55f, 0.3f);
        assertEquals(201, frame(menu)[1]);
        assertEquals("P3", menu.getSelectedProgram().title);
        touch(menu, 0.55f, 0.3f, 0.9f, 0.3f);
        assertEquals(101, frame(menu)[1]);
        assertEquals("P2", menu.getSelectedProgram().title);
    }

    @Test
    public void fileBrowserHidesAndShowsOnSwipes() throws Exception {
        File dir = tmp.newFolder("videos");
        new File(dir, "a.mkv").createNewFile();
        FileBrowser browser = new FileBrowser(overlay);
        // The window sits from 0.05 to 0.45 of the width, so the title check at 0.1 of the width
        // falls inside it.
        browser.setLayout(0.05f, 0.1f, 0.4f, 0f);
        browser.navigateTo(dir.getPath());
        frame(browser);
        assertEquals(ThemeManager.windowTitleBg, px(0.1f, 0.11f));
        assertEquals(ThemeManager.getIcon(0x7e2).getPixel(24, 24), bitmap.getPixel(86, 184));

        // A leftward drag inside the window answers 201 and hides it; on the following frame the
        // title area stays black.
        touch(browser, 0.4f, 0.2f, 0.1f, 0.2f);
        assertEquals(201, frame(browser)[1]);
        frame(browser);
        assertEquals("hidden", Color.BLACK, px(0.1f, 0.11f));
        // The press at (768, 432) lies outside where the window was drawn, yet the hidden window
        // still takes the rightward drag and shows again.
        touch(browser, 0.6f, 0.6f, 0.9f, 0.6f);
        assertEquals("a hidden window takes a swipe anywhere", 101, frame(browser)[1]);
        frame(browser);
        assertEquals(ThemeManager.windowTitleBg, px(0.1f, 0.11f));
    }

    @Test
    public void themeAndTransparencySettingsReachTheWindows() {
        // With cleared preferences the window background alpha is 175.
        assertEquals(255 - 2 * 40, Color.alpha(ThemeManager.windowBg));
        MainActivity.prefs.edit().putString("pref_key_theme", "split").putString("pref_key_transparency", "5").commit();
        // The cache is cleared after each preference change so that ThemeManager.windowBg is read
        // again with the new values.
        ResourceCache.clear();
        assertEquals(95, Color.alpha(ThemeManager.windowBg));
        MainActivity.prefs.edit().remove("pref_key_transparency").commit();
        ResourceCache.clear();
        // Removing the transparency setting while the split theme stays gives a fully opaque
        // background.
        assertEquals(255, Color.alpha(ThemeManager.windowBg));

        ConfirmMenu menu = new ConfirmMenu(overlay, 0.3f, 0.3f, 0.4f, 0.4f, "Exit?", ThemeManager.getIcon(2001), 1, 0);
        frame(menu);
        assertEquals(ThemeManager.selectionBg, px(0.31f, 0.37f));
        assertEquals(ThemeManager.windowBg, px(0.31f, 0.6f));

        touch(menu, 0.05f, 0.05f, 0.05f, 0.05f);
        int[] outside = frame(menu);
        // Slot 3 stays 0 for the outside tap.
        assertEquals("a modal window takes the tap but cannot be cancelled", -1, outside[0]);
        assertEquals(0, outside[3]);

        // A list drawn under the dialog in the same frames does not get the tap on the dialog.
        GroupSelectMenu list = new GroupSelectMenu(overlay);
        list.setLayout(0.2f, 0.2f, 0.5f, 0.6f);
        list.setGroups(null);
        // The press comes before the list's draw and before the dialog's frame, so both windows
        // see it in the same frame and the dialog is drawn last.
        TouchInput.onTouch(MotionEvent.ACTION_DOWN, 0.5f * W, 0.45f * H);
        list.draw(new Canvas(bitmap));
        frame(menu);
        TouchInput.onTouch(MotionEvent.ACTION_UP, 0.5f * W, 0.45f * H);
        assertNull(list.draw(new Canvas(bitmap)));
        // The tap on the dialog is answered in slot 0 with 1, getResult gives 0, and no overlay
        // callback is invoked.
        assertEquals(1, frame(menu)[0]);
        assertEquals(0, menu.getResult());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void timelineDrawsTheShiftedLineAndReportsClicks() {
        Timeline timeline = new IntegratedTimeline();
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.BLACK);
        // The timeline spans 0.8 to 0.9 of the height, and the pixel search below scans those rows
        // in the left half of the bitmap.
        timeline.setLayout(0.1f, 0.8f, 0.8f, 0.1f);
        timeline.setTextSize(0.03f);
        // Position 500 of the range 0 to 1000 puts the drawn line across the left half, where more
        // than 50 pixels of the shifted colour are expected.
        timeline.setTimeline(0, 1000, 500);
        timeline.setLineColor(ThemeManager.timelineLineShiftedFg);
        // A frame with no pending click answers 0.
        assertEquals(0f, timeline.draw(canvas), 0f);
        int found = 0;
        for (int x = 0; x < W / 2; x++)
            for (int y = (int) (0.8f * H); y < 0.9f * H; y++)
                found += bitmap.getPixel(x, y) == ThemeManager.timelineLineShiftedFg ? 1 : 0;
        assertTrue(found > 50);
        TouchInput.onTouch(MotionEvent.ACTION_DOWN, 0.75f * W, 0.85f * H);
        timeline.draw(canvas);
        // The release is read by the next draw, which answers a value above 50 and at most 100 for
        // a press at 0.75 of the width.
        TouchInput.onTouch(MotionEvent.ACTION_UP, 0.75f * W, 0.85f * H);
        float click = timeline.draw(canvas);
        assertTrue(click > 50f && click <= 100f);
        assertEquals("taken once", 0f, timeline.draw(canvas), 0f);
    }
}
