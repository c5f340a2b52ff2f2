package com.belrivio.pp.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.database.EpgDatabase;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.model.ChannelItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import provider.ProviderServer;

/** The EPG pass of PlaylistUpdater, run as the program runs it, against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EpgLoadingTest {
    static final long H = 3600000, T = System.currentTimeMillis() / H * H;
    File data;
    ProviderServer server;
    View view;
    PlaylistUpdater updater;

    /** The overlay, keeping what the updater hands it. */
    static class View extends PlayerOverlayView {
        ArrayList<Channel> channels;
        String notice;
        View(Context c) { super(c); }
        @Override public void setChannels(ArrayList<Channel> c, ArrayList<ChannelItem> p, boolean m, boolean e) { channels = c; }
        @Override public void showNotice(String title, String text, int anim, int duration) { notice = text; }
    }

    /** XMLTV of one channel; each programme is title, start, stop; times with a +0300 offset. */
    static String xmltv(String id, String name, Object... p) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        StringBuilder s = new StringBuilder("<tv><channel id=\"" + id + "\"><display-name>" + name + "</display-name></channel>");
        for (int i = 0; i < p.length; i += 3)
            s.append("<programme start=\"" + f.format(p[i + 1]) + "\" stop=\"" + f.format(p[i + 2]) + "\" channel=\"" + id
                    + "\"><title>" + p[i] + "</title><category>News</category><desc>About " + p[i] + "</desc></programme>");
        return s.append("</tv>").toString();
    }

    void write(String name, byte[] bytes) throws Exception {
        Files.write(new File(data, name).toPath(), bytes);
    }

    /** A zip of name/bytes pairs. */
    void zip(String name, Object... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(data, name)))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
            }
        }
    }

    /** A JTV pair: .ndx records (0, FILETIME, offset) and .pdt titles (length, cp1251) after a header. */
    static byte[][] jtv(long[] starts, String... titles) throws Exception {
        ByteArrayOutputStream pdt = new ByteArrayOutputStream();
        pdt.write("JTV 3.x TV Program Data\n\n\n".getBytes("US-ASCII"));
        ByteBuffer ndx = ByteBuffer.allocate(2 + 12 * titles.length).order(ByteOrder.LITTLE_ENDIAN);
        ndx.putShort((short) titles.length);
        for (int i = 0; i < titles.length; i++) {
            byte[] t = titles[i].getBytes("windows-1251");
            ndx.putShort((short) 0).putLong((starts[i] + 11644473600000L) * 10000).putShort((short) pdt.size());
            pdt.write(t.length);
            pdt.write(0);
            pdt.write(t);
        }
        return new byte[][] { ndx.array(), pdt.toByteArray() };
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        data = Files.createTempDirectory("epg").toFile();
        server = new ProviderServer(data);
        server.start(0);
        write("playlist.m3u", ("#EXTM3U\n#EXTINF:-1 tvg-id=\"ONE.id\",One\n" + server.url() + "/1.ts\n#EXTINF:-1 tvg-name=\"Two Name\",Two\n"
                + server.url() + "/2.ts\n#EXTINF:-1,Три\n" + server.url() + "/3.ts\n").getBytes("UTF-8"));
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.prefs.edit().putString("pref_key_last_startup_day", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(System.currentTimeMillis()))
                .putBoolean("pref_key_download_supposed_logos", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        if (updater != null) {
            updater.dispose(false);
            waitFor(() -> !updater.isAlive());
        } else {
            PlaylistUpdater.epgStore.close();
            PlaylistUpdater.epgStore = null;
        }
        server.stop();
    }

    /** Stores the playlist and the sources (url, format, download case, shift) and starts the program's updater. */
    void start(Object... sources) throws Exception {
        PlaylistDatabase playlists = new PlaylistDatabase(MainActivity.appContext);
        playlists.openDatabase();
        ChannelItem playlist = new ChannelItem();
        playlist.numPref = 1;
        playlist.url = server.url() + "/playlist.m3u";
        playlists.addPlaylist(playlist);
        playlists.close();
        EpgDatabase store = new EpgDatabase(MainActivity.appContext);
        store.openDatabase();
        for (int i = 0; i < sources.length; i += 4) {
            EpgSource s = new EpgSource();
            s.numPref = i / 4 + 1;
            s.userId = "" + s.numPref;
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
        if (updater != null) {
            updater.dispose(false);
            waitFor(() -> !updater.isAlive());
            Robolectric.buildActivity(MainActivity.class).setup();
        }
        view = new View(MainActivity.instance);
        updater = new PlaylistUpdater(view, false);
        updater.start();
    }

    Channel channel(int i) {
        return view.channels.get(i);
    }

    /** Runs one update pass with its notice. */
    void update(boolean force) throws Exception {
        waitFor(() -> !updater.isUpdatePending());
        view.notice = null;
        updater.requestUpdate(true, true, force, false);
        waitFor(() -> view.notice != null && !updater.isUpdatePending());
    }

    @Test
    public void xmltvZipAndJtvSourcesGiveProgrammesAsTheirDownloadCaseSays() throws Exception {
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(data, "epg.xml.gz")))) {
            out.write(xmltv("one.id", "First", "Morning", T - H, T + H).getBytes("UTF-8"));
        }
        zip("epg.zip", "guide.xml", xmltv("two", "two name", "Match", T, T + 2 * H).getBytes("UTF-8"));
        byte[][] pair = jtv(new long[] { T + H, T }, "Вечер", "День");
        zip("jtv.zip", "Три.ndx", pair[0], "Три.pdt", pair[1]);
        start("/epg.xml.gz", 1, 3, 1, "/epg.zip", 2, 3, 0, "/jtv.zip", 2, 3, 0);
        waitFor(() -> view.channels != null && view.channels.size() == 3 && channel(0).epg != null && channel(2).epg != null);

        EpgEntry one = channel(0).epg.programmes.get(0), two = channel(1).epg.programmes.get(0);
        assertEquals("Morning", one.title);
        assertEquals(T, one.start); // shifted by the source's hour
        assertEquals(T + 2 * H, one.stop);
        assertEquals("News", one.category);
        assertEquals("About Morning", one.description);
        assertEquals("Match", two.title);
        assertEquals(T, two.start);
        ArrayList<EpgEntry> three = channel(2).epg.programmes;
        assertEquals("День", three.get(0).title);
        assertEquals(T, three.get(0).start);
        assertEquals(T + H, three.get(0).stop);
        assertEquals("Вечер", three.get(1).title);
        assertEquals("Morning", channel(0).currentEpg.title);

        // daily sources with fresh data are not downloaded again the same day, unless forced
        zip("epg.zip", "guide.xml", xmltv("two", "Two Name", "Changed", T, T + 2 * H).getBytes("UTF-8"));
        update(false);
        assertTrue(view.notice, view.notice.endsWith("EPG loaded (3)"));
        assertEquals("Match", channel(1).epg.programmes.get(0).title);
        update(true);
        assertTrue(view.notice, view.notice.endsWith("EPG downloaded (3)"));
        assertEquals("Changed", channel(1).epg.programmes.get(0).title);
    }

    @Test
    public void aReminderOnAFutureProgrammeIsMarkedSurvivesARestartAndNotifies() throws Exception {
        write("epg.xml", xmltv("one.id", "One", "Now", T - H, T + 2 * H, "Later", T + 2 * H, T + 3 * H).getBytes("UTF-8"));
        start("/epg.xml", 1, 1, 0);
        waitFor(() -> view.channels != null && channel(0).epg != null);
        EpgEntry later = channel(0).epg.programmes.get(1);
        assertFalse(EpgManager.isScheduled(later, channel(0)));
        EpgManager.setScheduled(later, channel(0), true);

        restart();
        waitFor(() -> view.channels != null && channel(0).epg != null);
        assertTrue(EpgManager.isEnabled());
        assertTrue(EpgManager.isScheduled(channel(0).epg.programmes.get(1), channel(0)));
        assertFalse(EpgManager.isScheduled(channel(0).epg.programmes.get(0), channel(0)));

        NotificationManager nm = (NotificationManager) MainActivity.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(later.start - System.currentTimeMillis() - 60000));
        assertEquals(0, shadowOf(nm).size());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
        assertEquals("Later", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
        assertFalse(EpgManager.isScheduled(later, channel(0)));
    }

    static EpgDatabase openStore() {
        PlaylistUpdater.epgStore = new EpgDatabase(MainActivity.appContext);
        PlaylistUpdater.epgStore.openDatabase();
        return PlaylistUpdater.epgStore;
    }

    @Test
    public void theDownloadCaseWeighsTheStoredDataAndTheLastDownload() {
        EpgSource s = new EpgSource();
        s.id = 1;
        ChannelDownloadChecker checker = new ChannelDownloadChecker(null);
        openStore();
        assertTrue(checker.needsDownload(s, false)); // no data
        EpgEntry p = new EpgEntry();
        p.stop = System.currentTimeMillis() + H;
        PlaylistUpdater.epgStore.insertProgramme(1, 1, p);
        assertFalse(checker.needsDownload(s, false));
        assertTrue(checker.needsDownload(s, true));
        s.shift = -2; // the shifted data has run out
        assertTrue(checker.needsDownload(s, false));
        s.shift = 0;
        s.downloadCase = 3;
        assertTrue(checker.needsDownload(s, false)); // never downloaded
        ChannelDownloadChecker.setDownloaded(s);
        assertFalse(checker.needsDownload(s, false));
        MainActivity.prefs.edit().putLong("epg_last_download_1", System.currentTimeMillis() - 25 * H).commit();
        assertTrue(checker.needsDownload(s, false));
        s.downloadCase = 4;
        assertFalse(checker.needsDownload(s, false));
        s.changed = true;
        assertTrue(checker.needsDownload(s, false));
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
        s.url = new File(data, "a.xml").getPath();
        s.id = openStore().addSource(s);
        write("a.xml", (xmltv("c1", "One", "Old", T - 3 * H, T - 2 * H, "A", T, T + H).replace("</tv>", "")
                + xmltv("c2", "Two", "B", T, T + H).replace("<tv>", "")).getBytes("UTF-8"));
        EpgLoader loader = new EpgLoader(null);
        loader.load(s);
        write("a.xml", xmltv("c1", "One", "New", T, T + H).getBytes("UTF-8"));
        loader.load(s); // c2 goes; Old, outside the new data, stays
        write("a.xml", "<tv><programme".getBytes("UTF-8"));
        loader.load(s); // nothing read: all comes back
        s.url += ".missing";
        loader.load(s);
        write("epgCustoms.xml", "<customs><channel name=\"Z\" tvgId=\"C1\"/></customs>".getBytes("UTF-8"));
        Files.move(new File(data, "epgCustoms.xml").toPath(), new File(MainActivity.appContext.getFilesDir(), "epgCustoms.xml").toPath());

        Channel group = channel("One", null, 0);
        group.isGroup = true;
        ArrayList<Channel> list = new ArrayList<>(java.util.Arrays.asList(channel("X", "c1", 2), channel("one", null, 0),
                channel("Z", "c2", 0), channel("Two", "c2", 0), group));
        assertEquals(3, new ChannelMatcher(null).match(list, false, false, false));
        assertEquals("Old", list.get(0).epg.programmes.get(0).title);
        assertEquals("New", list.get(0).epg.programmes.get(1).title);
        assertEquals(T + 2 * H, list.get(0).epg.programmes.get(1).start);
        assertEquals(T, list.get(1).epg.programmes.get(1).start);
        assertEquals("New", list.get(2).epg.programmes.get(1).title);
        assertNull(list.get(3).epg);
        assertNull(group.epg);
        ArrayList<Channel> saved = new ArrayList<>(list.subList(0, 1));
        saved.get(0).epg = null; // saved without EPG: not matched from the database
        assertEquals(0, new ChannelMatcher(null).match(saved, false, true, false));
        assertEquals(3, new ChannelMatcher(null).matchForAssign(list, false));
        assertEquals("One", ChannelMatcher.assignList.get(0).tvgName);
        assertEquals(1, ChannelMatcher.assignList.size());
    }
}
