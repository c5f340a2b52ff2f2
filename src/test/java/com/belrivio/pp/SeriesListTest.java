/*
 * Runs the VOD and series lists of an XC account against a ProviderServer on this machine. start
 * copies the shipped account data into a temporary folder with the server's real address put in,
 * writes two film replies, stores two playlists for the account, the second flagged as VOD, and
 * starts MainActivity with a player that records URLs into played. Tests open the main menu, move
 * with keys through choose and listMenu, and wait through waitFor, which draws a frame on every
 * check because the list shows new rows only while it draws. stop ends the activity before the
 * server.
 */
package com.belrivio.pp;

import static com.belrivio.pp.MainActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.menu.OsdMenu;
import com.belrivio.pp.menu.items.MenuItem;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.player.MediaCache;
import com.belrivio.pp.player.PlaybackController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import provider.ProviderServer;

/** The VOD and series lists of an XC account on the provider stand-in, from MainActivity's player screen. */
@RunWith(RobolectricTestRunner.class)
public class SeriesListTest {
    /**
     * Holds the server's files; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ProviderServer provider;
    /**
     * Base URL of the server, put in wherever the data names its address.
     */
    private String u;
    private File data;
    private ActivityController<MainActivity> controller;
    private PlayerOverlayView overlay;
    /**
     * URLs the player got: "url key" from open, and the bare URL from play.
     */
    private final ArrayList<String> played = new ArrayList<>();

    @Before
    public void start() throws Exception {
        data = tmp.newFolder("data");
        provider = new ProviderServer(data);
        provider.start(0);
        // The address is known only once the server has started, so the copy below runs after
        // start.
        u = provider.url();
        // the shipped account data (series "Star Wars" with 2 seasons), its covers on this server
        for (String dir : new String[] {"xc", "logos"}) {
            new File(data, dir).mkdirs();
            // Read and written as ISO-8859-1, where each byte maps to one char, so every byte
            // other than the replaced address is written back unchanged.
            for (File f : new File("stubs/provider/data", dir).listFiles())
                Files.write(new File(data, dir + "/" + f.getName()).toPath(), new String(Files.readAllBytes(f.toPath()), "ISO-8859-1")
                        .replace("http://127.0.0.1:8080", u).getBytes("ISO-8859-1"));
        }
        // "U/" stands for the base URL; write puts it in. Only Big Film has a cover and a
        // container extension.
        write("xc/get_vod_streams.json", "[{\"name\":\"Big Film\",\"stream_id\":201,\"stream_icon\":\"U/logos/news.png\",\"category_id\":\"10\",\"container_extension\":\"ts\"},"
                + "{\"name\":\"Small Film\",\"stream_id\":202,\"category_id\":\"10\"}]");
        // Film 201 has a description and actors, which the list later shows as "{Plot: }A big
        // film.\n{Cast: }Ann".
        write("xc/vod_info_201.json", "{\"info\":{\"description\":\"A big film.\",\"actors\":\"Ann\"}}");
        Application app = RuntimeEnvironment.getApplication();
        MainActivity.appContext = app;
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        app.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE).edit().putString("account_type", "xc").commit();
        // Stores today's date in the dd.MM.yyyy form under the last-startup-day key.
        MainActivity.prefs.edit().putString("pref_key_last_startup_day", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(System.currentTimeMillis())).commit();
        PlaylistDatabase db = new PlaylistDatabase(app);
        db.openDatabase();
        // Two playlists with numPref 1 and 2, both format 2, only the second flagged as VOD.
        for (int i = 1; i <= 2; i++) {
            ChannelItem p = new ChannelItem();
            p.numPref = i;
            p.format = 2;
            p.vod = i == 2;
            // an account whose password has characters that a query or path gives a meaning
            p.url = u + "/player_api.php?username=ann&password=p%26ss%231";
            db.addPlaylist(p);
        }
        db.close();
        // Unlike MainActivityTest.launch, no saved state is passed to setup.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // For an episode both calls record it, so one choice shows up as the same URL twice in
        // played.
        controller.get().player = new PlaybackController() {
            @Override public void open(String url, String key, int duration, int format) { played.add(url + " " + key); }
            @Override public void play(Channel item) { played.add(item.url); }
        };
        overlay = controller.get().overlay;
        // The first list shows once "News One" is among the rows.
        waitFor(() -> rows().contains("News One"));
    }

    @After
    public void stop() throws Exception {
        // The activity ends first, so its updater no longer asks the server when it goes.
        MainActivityTest.stop(controller);
        provider.stop();
    }

    private void write(String name, String text) throws Exception {
        // Replies are written as UTF-8 with "U/" replaced by the base URL.
        Files.write(new File(data, name).toPath(), text.replace("U/", u + "/").getBytes("UTF-8"));
    }

    /** Draws a frame each time, as the screen would. */
    private void waitFor(BooleanSupplier done) {
        MainActivityTest.waitFor(() -> {
            // A fresh 960x540 frame each check.
            overlay.draw(new Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888)));
            return done.getAsBoolean();
        });
    }

    private String rows() {
        // A list with no items yet reads as ""; the selection mark is removed, so checks compare
        // titles only.
        return overlay.channelList.getItems() == null ? "" : titles(overlay.channelList).replace("*", "");
    }

    private void key(int code) {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Moves down to the row that starts with the title in the window in front and chooses it. */
    private void choose(String title) {
        // An open menu is in front of the channel list.
        OsdMenu window = overlay.menu != null ? overlay.menu : overlay.channelList;
        // At most 20 steps down; if no row starts with the title by then, whatever row is selected
        // gets chosen.
        for (int i = 0; i < 20 && !((MenuItem) window.getSelectedItem()).title.startsWith(title); i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Chooses the entry of the main menu, and waits for the list to show the rows. */
    private void mainMenu(String entry, String rows) throws Exception {
        // Opens the main menu in front of the list.
        overlay.showMenu(true);
        choose(entry);
        waitFor(() -> rows().equals(rows));
    }

    /** Chooses the row of the list menu of the selected row. */
    private void listMenu(String entry) {
        // The menu key opens the menu of the selected row.
        key(KeyEvent.KEYCODE_MENU);
        choose(entry);
    }

    private void typeIntoDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the confirmed dialog posted, so the list has taken the text before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seriesShowSeasonsEpisodesPlayAndBackReturnsALevel() throws Exception {
        // The series list shows both shipped series.
        mainMenu("Series", "Star Wars Garden Tales");
        choose("Star Wars");
        waitFor(() -> rows().equals("Season 1 Season 2"));
        // The selected season's plot reaches the info text.
        waitFor(() -> overlay.infoText.text.contains("{Plot: }The first season."));
        choose("Season 2");
        waitFor(() -> rows().equals("Star Wars S02E01"));
        // Back leaves the episodes of season 2 for the seasons.
        key(KeyEvent.KEYCODE_BACK);
        waitFor(() -> rows().equals("Season 1 Season 2"));
        choose("Season 1");
        waitFor(() -> rows().equals("Star Wars S01E01 Star Wars S01E02"));
        choose("Star Wars S01E02");
        // The episode URL holds the account name and the password as stored, percent escapes
        // unchanged.
        String episode = u + "/series/ann/p%26ss%231/3012.ts";
        assertEquals("[" + episode + " " + episode + "]", played.toString());
        assertFalse(overlay.listVisible);
        // shown again where it was, then back up to the series and away
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Star Wars S01E01 Star Wars S01E02", rows());
        key(KeyEvent.KEYCODE_BACK);
        waitFor(() -> rows().equals("Season 1 Season 2"));
        key(KeyEvent.KEYCODE_BACK);
        waitFor(() -> rows().equals("Star Wars Garden Tales"));
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(overlay.listVisible);
    }

    @Test
    public void theWordFilterKeepsMatchingSeriesAndBackDropsIt() throws Exception {
        mainMenu("Series", "Star Wars Garden Tales");
        listMenu("Search");
        // Two partial words in lower case still match "Star Wars" and drop "Garden Tales".
        typeIntoDialog("star war");
        waitFor(() -> rows().equals("Star Wars"));
        // Back first drops the filter, then closes the list.
        key(KeyEvent.KEYCODE_BACK);
        waitFor(() -> rows().equals("Star Wars Garden Tales"));
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(overlay.listVisible);
    }

    @Test
    public void theVodListShowsTheInfoTextAndPlaysAMovie() throws Exception {
        mainMenu("VOD", "Big Film Small Film");
        waitFor(() -> "{Plot: }A big film.\n{Cast: }Ann".equals(overlay.infoText.text));
        // a reply whose info is no object shows nothing, and the reader lives on
        write("xc/vod_info_202.json", "{\"info\":[]}");
        ArrayList<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Gathers every uncaught exception from any thread while Small Film's info is read; the
        // old handler comes back after.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor(() -> true);
        // Waits for the empty task on the reader as in aFailedRequestLeavesTheListAsItWas, then
        // 200 ms more so an uncaught exception has time to reach the handler.
        ReflectionHelpers.<ExecutorService>getField(overlay, "reader").submit(() -> { }).get(10, TimeUnit.SECONDS);
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals("[]", uncaught.toString());
        key(KeyEvent.KEYCODE_DPAD_UP);
        choose("Big Film");
        // A film plays only through play, so played holds the one movie URL, its .ts coming from
        // container_extension.
        assertEquals("[" + u + "/movie/ann/p%26ss%231/201.ts]", played.toString());
    }

    @Test
    public void theListMenuActionsChangeWhatTheVodListShows() throws Exception {
        mainMenu("VOD", "Big Film Small Film");
        // Small Film is selected, so it alone becomes a favourite.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        listMenu("Add to favorites");
        listMenu("Show favorites");
        assertEquals("Small Film", rows());
        listMenu("Show all");
        assertEquals("Big Film Small Film", rows());
        // Back on Big Film, the only row with a cover.
        key(KeyEvent.KEYCODE_DPAD_UP);
        // the table view: the rows show the covers
        listMenu("View");
        // Covers load in the background, so this waits until the first row has its icon.
        waitFor(() -> ((MenuItem) overlay.channelList.getItems().get(0)).icon != null);
        key(KeyEvent.KEYCODE_BACK);
        listMenu("Hide additional info");
        // Hiding the info is kept in the preferences, and the menu then offers to show it again.
        assertFalse(MainActivity.prefs.getBoolean("pref_key_plugin_window_info_selected", true));
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(titles(overlay.menu).contains("Show additional info"));
        choose("Decoder");
        // The Decoder row stores the automatic decoder for the selected film's URL, Big Film here.
        assertEquals(controller.get().getString(com.belrivio.VD.pp.R.string.array_decoder_value_auto), MediaCache.get(u + "/movie/ann/p%26ss%231/201.ts").decoder);
        // The row menu also leads to the main menu.
        choose("Main menu");
        assertTrue(titles(overlay.menu).startsWith("Main menu Channels"));
    }

    @Test
    public void aProxyGoesBeforeTheEpisodeUrlAndItsMenuHasTheDecoder() throws Exception {
        mainMenu("Series", "Star Wars Garden Tales");
        listMenu("Set proxy");
        // The proxy is put in front of each episode URL as given, with no escaping.
        typeIntoDialog("http://127.0.0.1:1/p?u=");
        choose("Star Wars");
        waitFor(() -> rows().startsWith("Season 1"));
        choose("Season 1");
        waitFor(() -> rows().startsWith("Star Wars S01E01"));
        String url = "http://127.0.0.1:1/p?u=" + u + "/series/ann/p%26ss%231/3011.ts";
        key(KeyEvent.KEYCODE_MENU);
        // The episode menu's first row shows the URL without the proxy, while the decoder is kept
        // under the proxied URL.
        assertEquals(u + "/series/ann/p%26ss%231/3011.ts Main menu Decoder", titles(overlay.menu).replace("*", ""));
        choose("Decoder");
        assertNotNull(MediaCache.get(url).decoder);
        // Back closes the episode menu, and choosing the episode then plays the proxied URL.
        key(KeyEvent.KEYCODE_BACK);
        choose("Star Wars S01E01");
        assertEquals("[" + url + " " + url + "]", played.toString());
    }

    @Test
    public void aFailedRequestLeavesTheListAsItWas() throws Exception {
        mainMenu("Series", "Star Wars Garden Tales");
        // With the server gone the seasons request fails.
        provider.stop();
        choose("Star Wars");
        // the request has ended when the reader it runs on has run a task after it
        ReflectionHelpers.<ExecutorService>getField(overlay, "reader").submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Runs whatever the failed request posted before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Star Wars Garden Tales", rows());
        key(KeyEvent.KEYCODE_BACK);
        // Back closes the list at once, so the failed request opened no level.
        assertFalse("still the top level", overlay.listVisible);
    }
}
