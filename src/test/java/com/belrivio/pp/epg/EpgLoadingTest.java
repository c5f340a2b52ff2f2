/*
 * Tests the EPG path as the program runs it. setUp serves a temporary folder with a three-channel
 * playlist. Each test writes its guide files: plain, gzipped or zipped XMLTV, or JTV pairs. start
 * stores a playlist account and the EPG sources, then builds MainActivity and waits for the first
 * channel's EPG. Helpers read the overlay's private fields by reflection to get channels, notices
 * and menu rows, and keys sends key events followed by a draw. The last test skips the activity
 * and drives EpgLoader and ChannelMatcher through the static epgStore.
 */
package com.belrivio.pp.epg;

import static com.belrivio.pp.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.belrivio.pp.InfaLoginActivity;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.MainActivityTest;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.database.EpgDatabase;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.menu.OsdMenu;
import com.belrivio.pp.menu.items.OptionItem;
import com.belrivio.pp.menu.items.OsdEpgItem;
import com.belrivio.pp.menu.items.OsdTextBox;
import com.belrivio.pp.model.ChannelItem;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import provider.ProviderServer;

/** The EPG pass and views as the program runs them, against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EpgLoadingTest {
    /**
     * T is the current time rounded down to a whole hour, in ms; H is one hour. At 10:37, T is
     * 10:00, so every programme starts and stops on a whole hour counted from now.
     */
    static final long H = 3600000, T = System.currentTimeMillis() / H * H;
    final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ProviderServer server;
    ActivityController<MainActivity> program;
    PlayerOverlayView overlay;

    /** XMLTV of one channel; each programme is title, start, stop; times with a +0300 offset. */
    static String xmltv(String id, String name, Object... p) {
        // Times are written as local time in GMT+3 with a +0300 offset, so the reader must apply
        // the offset to get the same instants back.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        StringBuilder s = new StringBuilder("<tv><channel id=\"" + id + "\"><display-name>" + name + "</display-name></channel>");
        // The arguments come in triples; a count that is not a multiple of three throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < p.length; i += 3)
            s.append("<programme start=\"" + f.format(p[i + 1]) + "\" stop=\"" + f.format(p[i + 2]) + "\" channel=\"" + id
                    + "\"><title>" + p[i] + "</title><category>News</category><desc>About " + p[i] + "</desc></programme>");
        return s.append("</tv>").toString();
    }

    /**
     * substring(4) cuts "<tv>" off the second document, and the replace puts its channel and
     * programme before the first one's closing tag, giving one guide. Channel one.id has Now from
     * T−H to T+2H and Later from T+2H to T+3H; channel two has Match from T to T+H.
     */
    static final String GUIDE = xmltv("one.id", "One", "Now", T - H, T + 2 * H, "Later", T + 2 * H, T + 3 * H)
            .replace("</tv>", xmltv("two", "Two Name", "Match", T, T + H).substring(4));

    static byte[] bytes(Object o) throws Exception {
        return o instanceof String ? ((String) o).getBytes("UTF-8") : (byte[]) o;
    }

    /** Writes a file of the provider's folder: gzipped (.gz), of name/content pairs (.zip) or plain. */
    void write(String name, Object... content) throws Exception {
        OutputStream out = new FileOutputStream(new File(tmp.getRoot(), name));
        if (name.endsWith(".zip"))
            out = new ZipOutputStream(out);
        else if (name.endsWith(".gz"))
            out = new GZIPOutputStream(out);
        // In a zip, the content alternates entry name and data; the i++ in the put step uses up
        // the name.
        for (int i = 0; i < content.length; i++) {
            if (out instanceof ZipOutputStream)
                ((ZipOutputStream) out).putNextEntry(new ZipEntry((String) content[i++]));
            out.write(bytes(content[i]));
        }
        out.close();
    }

    /** A JTV pair: .ndx (0, FILETIME, offset) and .pdt (length, cp1251 title) records. */
    static byte[][] jtv(long[] starts, String... titles) throws Exception {
        // The header goes into pdt first, because each record's offset in ndx is pdt.size() taken
        // just before that record is written.
        ByteArrayOutputStream pdt = new ByteArrayOutputStream();
        pdt.write("JTV 3.x TV Program Data\n\n\n".getBytes("US-ASCII"));
        ByteBuffer ndx = ByteBuffer.allocate(2 + 12 * titles.length).order(ByteOrder.LITTLE_ENDIAN);
        ndx.putShort((short) titles.length);
        for (int i = 0; i < titles.length; i++) {
            byte[] t = titles[i].getBytes("windows-1251");
            // A FILETIME counts 100 ns units since 1601: 11644473600000 ms is the span from 1601
            // to 1970, and ×10000 turns ms into 100 ns units. The offset is stored as a short.
            ndx.putShort((short) 0).putLong((starts[i] + 11644473600000L) * 10000).putShort((short) pdt.size());
            // The length is a two-byte little-endian value with its high byte 0.
            pdt.write(t.length);
            pdt.write(0);
            pdt.write(t);
        }
        return new byte[][] { ndx.array(), pdt.toByteArray() };
    }

    @Before
    public void setUp() throws Exception {
        server = new ProviderServer(tmp.getRoot());
        server.start(0);
        String u = server.url();
        // The tvg-id "ONE.id" differs in case from the guide's "one.id". Two has only a tvg-name,
        // and "Три" has neither, so it can only match the JTV files named after it.
        write("playlist.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"ONE.id\",One\n" + u + "/1\n#EXTINF:-1 tvg-name=\"Two Name\",Two\n" + u + "/2\n#EXTINF:-1,Три\n" + u + "/3\n");
        MainActivity.appContext = app;
        // no update check
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_last_startup_day",
                new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(System.currentTimeMillis())).commit();
    }

    @After
    public void tearDown() throws Exception {
        if (program != null)
            stop();
        server.stop();
    }

    /** Stores a playlist account and the sources (url, format, download case, shift), and starts the program. */
    void start(Object... sources) throws Exception {
        // A 24-hour clock keeps the formatted times comparable with the HH:mm pattern in the
        // assertions.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        app.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE).edit().putString("account_type", "playlist").commit();
        PlaylistDatabase playlists = new PlaylistDatabase(app);
        playlists.openDatabase();
        ChannelItem playlist = new ChannelItem();
        playlist.numPref = 1;
        playlist.url = server.url() + "/playlist.m3u";
        playlists.addPlaylist(playlist);
        playlists.close();
        EpgDatabase store = new EpgDatabase(app);
        store.openDatabase();
        // Sources come in groups of four; numPref follows their position, 1, 2, 3.
        for (int i = 0; i < sources.length; i += 4) {
            EpgSource s = new EpgSource();
            s.numPref = i / 4 + 1;
            s.url = server.url() + sources[i];
            s.format = (Integer) sources[i + 1];
            s.downloadCase = (Integer) sources[i + 2];
            s.shift = (Integer) sources[i + 3];
            store.addSource(s);
        }
        store.close();
        restart();
    }

    void restart() throws Exception {
        program = Robolectric.buildActivity(MainActivity.class).setup();
        overlay = program.get().overlay;
        // channel(0) is an empty Channel with no EPG until the overlay holds three channels, so
        // this waits for both the channels and their EPG.
        waitFor(() -> channel(0).epg != null);
    }

    /** Ends the program as the system does, and its updater with it. */
    void stop() throws Exception {
        MainActivityTest.stop(program);
        program = null;
    }

    Channel channel(int i) {
        ArrayList<Channel> channels = getField(overlay, "channels");
        // A new Channel is returned in place of a missing list, so waits keep polling instead of
        // throwing.
        return channels == null || channels.size() < 3 ? new Channel() : channels.get(i);
    }

    String notice() {
        return getField(overlay, "noticeText");
    }

    /** Runs one update pass with its notice. */
    void update(boolean force) throws Exception {
        PlaylistUpdater updater = program.get().updater;
        waitFor(() -> !updater.isUpdatePending());
        // The notice is cleared first, so the non-null notice the wait below accepts comes from
        // this pass.
        overlay.showNotice(null, null, 0, 0);
        updater.requestUpdate(true, true, force, false);
        waitFor(() -> notice() != null && !updater.isUpdatePending());
    }

    @Test
    public void xmltvZipAndJtvSourcesGiveProgrammesAsTheirDownloadCaseSays() throws Exception {
        write("epg.xml.gz", xmltv("one.id", "First", "Morning", T - H, T + H));
        write("epg.zip", "guide.xml", xmltv("two", "two name", "Match", T, T + 2 * H));
        byte[][] pair = jtv(new long[] { T + H, T }, "Вечер", "День");
        write("jtv.zip", "Три.ndx", pair[0], "Три.pdt", pair[1]);
        // Worked example: the first source is gzipped XMLTV of format 1 with download case 3 and a
        // shift of 1; the two zips are format 2 with no shift.
        start("/epg.xml.gz", 1, 3, 1, "/epg.zip", 2, 3, 0, "/jtv.zip", 2, 3, 0);
        waitFor(() -> channel(1).epg != null && channel(2).epg != null);

        // Morning is written from T−H to T+H and read back from T to T+2H. Match reaches Two
        // through the display name "two name", which differs in case from the playlist's "Two
        // Name".
        EpgEntry one = channel(0).epg.programmes.get(0), two = channel(1).epg.programmes.get(0);
        // the first source's shift of an hour
        assertEquals("Morning News About Morning " + T + " " + (T + 2 * H), one.title + " " + one.category + " " + one.description + " " + one.start + " " + one.stop);
        assertEquals("Match " + T, two.title + " " + two.start);
        EpgEntry day = channel(2).epg.programmes.get(0);
        // The JTV starts are given as T+H, then T. The entries are ordered by start, so День comes
        // first and its stop is Вечер's start, T+H.
        assertEquals("День " + T + " " + (T + H) + " Вечер", day.title + " " + day.start + " " + day.stop + " " + channel(2).epg.programmes.get(1).title);

        // daily sources with fresh data are not downloaded again the same day, unless forced
        write("epg.zip", "guide.xml", xmltv("two", "Two Name", "Changed", T, T + 2 * H));
        // Not forced: the unchanged day's data is loaded from the store and the old title stays.
        // Forced: the changed file is downloaded.
        update(false);
        assertTrue(notice(), notice().endsWith("EPG loaded (3)"));
        assertEquals("Match", channel(1).epg.programmes.get(0).title);
        update(true);
        assertTrue(notice(), notice().endsWith("EPG downloaded (3)"));
        assertEquals("Changed", channel(1).epg.programmes.get(0).title);
    }

    @Test
    public void aReminderOnAFutureProgrammeIsMarkedSurvivesARestartAndNotifies() throws Exception {
        write("epg.xml", GUIDE);
        start("/epg.xml", 1, 1, 0);
        EpgEntry later = channel(0).epg.programmes.get(1);
        EpgManager.setScheduled(later, channel(0), true);

        stop();
        restart();
        Channel one = channel(0);
        assertTrue(EpgManager.isScheduled(one.epg.programmes.get(1), one));
        assertFalse(EpgManager.isScheduled(one.epg.programmes.get(0), one));

        // it notifies when the programme starts, also with the player screen closed
        stop();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Later starts at T+2H, at least an hour from now. Moving to one minute before its start
        // shows no notification; two more minutes bring one, and the reminder is then cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(later.start - System.currentTimeMillis() - 60000));
        assertEquals(0, shadowOf(nm).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("Later", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
        assertFalse(EpgManager.isScheduled(later, one));
    }

    /** The rows of the overlay's window: programme titles, option values, texts. */
    String rows(String field) {
        StringBuilder s = new StringBuilder();
        // The row types are OsdEpgItem, OptionItem or OsdTextBox; any other entry type throws
        // ClassCastException.
        for (MenuEntry e : ((OsdMenu) getField(overlay, field)).getItems())
            s.append(e instanceof OsdEpgItem ? ((OsdEpgItem) e).title : e instanceof OptionItem ? ((OptionItem) e).values[0]
                    : ((OsdTextBox) e).text).append('|');
        return s.toString();
    }

    /** The text of the description box beside the list as last laid out for drawing. */
    String drawnDescription() {
        // Reads overlay.epgList.descriptionItem.layout by reflection; it is set only once the
        // overlay has been drawn.
        return ((android.text.StaticLayout) getField(getField(getField(overlay, "epgList"), "descriptionItem"), "layout")).getText().toString();
    }

    void keys(int... codes) {
        for (int code : codes)
            program.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // The draw onto a 960×540 bitmap lays out the texts that drawnDescription reads.
        overlay.draw(new Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theEpgListBesideTheChannelsBrowsesAndOpensAProgrammesDetails() throws Exception {
        write("epg.xml", GUIDE);
        start("/epg.xml", 1, 1, 0);
        keys();
        // The first row is the description box, with its labels in braces, followed by One's
        // programmes Now and Later. The drawn text below shows the same labels without the braces.
        assertEquals("{Category:} News\n{Description:} About Now|Now|Later|", rows("epgList"));
        // right moves to the EPG list, down to the next programme, whose description is drawn, OK opens its details
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Category: News\nDescription: About Later", drawnDescription());
        keys(KeyEvent.KEYCODE_DPAD_CENTER);
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        // The details rows: channel name, start and stop in 24-hour form, category, description.
        assertEquals("One|" + f.format(T + 2 * H) + "|" + f.format(T + 3 * H) + "|News|About Later|", rows("menu"));
        // back closes them, back again returns to live and to the channels, where down selects the next one
        keys(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN);
        assertNull(getField(overlay, "menu"));
        assertEquals("{Category:} News\n{Description:} About Match|Match|", rows("epgList"));
        assertEquals("Category: News\nDescription: About Match", drawnDescription());
    }

    static Channel channel(String name, String tvgId, int shift) {
        Channel ch = new Channel();
        ch.name = name;
        ch.tvgId = tvgId;
        ch.tvgShift = shift;
        return ch;
    }

    @Test
    public void reloadsReplaceKeepOrRestoreTheDataAndChannelsMatchByTheRules() throws Exception {
        EpgSource s = new EpgSource();
        s.numPref = 1;
        s.key = "epg1";
        // The source URL is a local file path, so EpgLoader reads the file without the server.
        s.url = new File(tmp.getRoot(), "a.xml").getPath();
        PlaylistUpdater.epgStore = new EpgDatabase(app);
        PlaylistUpdater.epgStore.openDatabase();
        s.id = PlaylistUpdater.epgStore.addSource(s);
        // First load: c1 has Old (T−3H to T−2H) and A (T to T+H), and c2 has B.
        write("a.xml", xmltv("c1", "One", "Old", T - 3 * H, T - 2 * H, "A", T, T + H).replace("</tv>", xmltv("c2", "Two", "B", T, T + H).substring(4)));
        EpgLoader loader = new EpgLoader(null);
        loader.load(s);
        write("a.xml", xmltv("c1", "One", "New", T, T + H));
        loader.load(s); // c2 goes; Old, outside the new data, stays
        write("a.xml", "<tv><programme");
        loader.load(s); // nothing read: all comes back
        // A missing file: as the assertions show, the data of the second load stays.
        s.url += ".missing";
        loader.load(s);
        // The customs give the channel named Z the tvgId C1, in another case than the guide's c1.
        Files.write(new File(app.getFilesDir(), "epgCustoms.xml").toPath(), bytes("<customs><channel name=\"Z\" tvgId=\"C1\"/></customs>"));

        Channel group = channel("One", null, 0);
        group.isGroup = true;
        // Worked example: X matches c1 by tvg-id, and its shift of 2 puts New at T+2H. "one"
        // matches One by name, so New stays at T. Z takes c1 through the customs. Two's c2 went in
        // the second load, and the group is never matched, so the count is 3.
        ArrayList<Channel> list = new ArrayList<>(Arrays.asList(channel("X", "c1", 2), channel("one", null, 0),
                channel("Z", "c2", 0), channel("Two", "c2", 0), group));
        assertEquals(3, new ChannelMatcher(null).match(list, false, false, false));
        ArrayList<EpgEntry> x = list.get(0).epg.programmes;
        assertEquals("Old New " + (T + 2 * H), x.get(0).title + " " + x.get(1).title + " " + x.get(1).start);
        assertEquals(T, list.get(1).epg.programmes.get(1).start);
        assertEquals("New", list.get(2).epg.programmes.get(1).title);
        assertNull(list.get(3).epg);
        assertNull(group.epg);
        assertEquals(3, new ChannelMatcher(null).matchForAssign(list, false));
        assertEquals("One 1", ChannelMatcher.assignList.get(0).tvgName + " " + ChannelMatcher.assignList.size());
        // The store is static; it is closed and cleared so later tests do not use it.
        PlaylistUpdater.epgStore.close();
        PlaylistUpdater.epgStore = null;
    }
}
