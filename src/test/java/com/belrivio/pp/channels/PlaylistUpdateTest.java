/*
 * Runs PlaylistUpdater against a ProviderServer that serves a temporary folder. A real
 * MainActivity supplies the context and preferences. Screen records the first non-empty channel
 * list, the VOD list and every notice text, and the tests wait on these. Each test writes the
 * server's files, adds playlists to PlaylistDatabase, starts an updater on a new Screen and waits
 * for its output. stop disposes the updater and joins its thread; teardown calls it, so every test
 * starts an updater first.
 */
package com.belrivio.pp.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.belrivio.pp.MainActivityTest.waitFor;

import android.content.Context;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.player.PlaybackController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import provider.ProviderServer;

/** Playlists from the provider stand-in, loaded by PlaylistUpdater as MainActivity runs it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistUpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ProviderServer provider;
    private File data, logos;
    private MainActivity main;
    private PlaylistUpdater updater;
    private Screen screen;
    private String u;

    /** The overlay, noting the lists and notices. */
    static class Screen extends PlayerOverlayView {
        /**
         * Written by the updater's calls and read by the test thread's waits.
         */
        ArrayList<Channel> channels, vod;
        final ArrayList<String> notices = new ArrayList<>();

        Screen(Context context) { super(context); }

        @Override public void setChannels(ArrayList<Channel> list, ArrayList<ChannelItem> pls, boolean msg, boolean epg) {
            super.setChannels(list, pls, msg, epg);
            // Only the first non-empty list is kept, so later calls cannot replace what the
            // assertions check; null and empty lists are ignored.
            if (channels == null && list != null && !list.isEmpty())
                channels = list;
        }

        @Override public void setChannelsVOD(ArrayList<Channel> list) { super.setChannelsVOD(list); vod = list; }

        @Override public void showNotice(String title, String text, int anim, int ms) { super.showNotice(title, text, anim, ms); notices.add(text); }
    }

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("data");
        logos = tmp.newFolder("logos");
        provider = new ProviderServer(data);
        provider.start(0);
        u = provider.url();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.player = new PlaybackController();
        // Logos go to a temporary folder the test can check. The last startup day is set to today,
        // which keeps the daily startup check from running.
        MainActivity.prefs.edit().putString("pref_key_logos_dir", logos.getPath())
                .putString("pref_key_last_startup_day", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(System.currentTimeMillis())).commit();
    }

    @After
    public void tearDown() throws Exception {
        stop();
        provider.stop();
    }

    private void stop() throws InterruptedException {
        updater.dispose(false);
        // The join waits at most 20 s for the updater thread to end.
        updater.join(20000);
    }

    private void write(String name, String text) throws Exception {
        File f = new File(data, name);
        f.getParentFile().mkdirs();
        // "U/" in the text becomes the server's address, whose port is known only once the server
        // runs.
        Files.write(f.toPath(), text.replace("U/", u + "/").getBytes("UTF-8"));
    }

    private ChannelItem addPlaylist(String url, int format, boolean vod) {
        PlaylistDatabase db = new PlaylistDatabase(main);
        db.openDatabase();
        ChannelItem p = new ChannelItem();
        // numPref and format get the same value: 1 for M3U, 2 for XC, 3 for XSPF in these tests.
        // numPref also orders the playlists: the XC list, with numPref 2, comes before the XSPF
        // list, with numPref 3.
        p.numPref = p.format = format;
        p.url = url;
        p.vod = vod;
        p.id = db.addPlaylist(p);
        db.close();
        return p;
    }

    private void start() {
        screen = new Screen(main);
        updater = new PlaylistUpdater(screen, false);
        updater.start();
    }

    private static String describe(ArrayList<Channel> list) {
        StringBuilder s = new StringBuilder();
        for (Channel c : list)
            s.append(c.number).append(' ').append(c.name).append('/').append(c.groupTitle).append('/').append(c.logo).append(' ');
        return s.toString().trim();
    }

    @Test
    public void m3uChannelsShowAreSavedAndShowFirstAtTheNextStart() throws Exception {
        write("logos/n.png", "png");
        write("list.m3u", "#EXTM3U url-tvg=\"U/epg.xml\"\n#EXTINF:-1 tvg-logo=\"U/logos/n.png\" group-title=\"News\",News One\nU/stream.ts\n"
                + "#EXTGRP:Sport\n#EXTINF:-1,Sport One\n#EXTVLCOPT:http-user-agent=UA\nU/stream.ts\n");
        addPlaylist(u + "/list.m3u", 1, false);
        // an assigned logo
        Files.write(new File(main.getFilesDir(), "logosCustoms.xml").toPath(), ("<logos><logo name=\"Sport One\" url=\"" + u + "/logos/n.png\"/></logos>").getBytes());
        start();
        // Waits for the list and for the notice that both channels were loaded.
        waitFor(() -> screen.channels != null && screen.notices.stream().anyMatch(n -> n.startsWith("Playlist loaded (2)")));
        // Worked example: a logo file is named after its channel, lower case with an underscore,
        // so "News One" becomes news_one.png. Sport One gets its logo from logosCustoms.xml, its
        // group from #EXTGRP and its user agent UA from #EXTVLCOPT.
        assertEquals("1 News One/News/news_one.png 2 Sport One/Sport/sport_one.png UA", describe(screen.channels) + " " + screen.channels.get(1).userAgent);
        waitFor(() -> new File(logos, "news_one.png").isFile() && new File(logos, "sport_one.png").isFile());
        stop();

        // no provider, no copy: shown from playlist.db
        provider.stop();
        // With the server stopped and the downloaded copies deleted, the channels can only come
        // from playlist.db; read from there, each number is 0.
        for (File f : new File(main.getFilesDir(), "downloads").listFiles())
            f.delete();
        start();
        waitFor(() -> screen.channels != null);
        assertEquals("0 News One/News/news_one.png 0 Sport One/Sport/sport_one.png", describe(screen.channels));
    }

    @Test
    public void xspfAndXcPlaylistsGiveGroupedNumberedChannels() throws Exception {
        write("list.xspf", "<playlist><trackList><track><title>A</title><location>U/a.ts</location><image>U/logos/a.png</image><album>G1</album></track>"
                + "<track><title>B</title><location>U/b.ts</location></track></trackList></playlist>");
        write("xc/users.txt", "u p Active 1893456000 1\n");
        write("xc/get_live_categories.json", "[{\"category_id\":\"1\",\"category_name\":\"News\"}]");
        write("xc/get_live_streams.json", "[{\"name\":\"X\",\"stream_id\":7,\"category_id\":\"1\",\"tv_archive\":1,\"tv_archive_duration\":2}]");
        addPlaylist(u + "/list.xspf", 3, false);
        ChannelItem xc = addPlaylist(u + "/player_api.php?username=u&password=p", 2, false);
        start();
        waitFor(() -> screen.channels != null);
        // The XC channel X comes first with group News from its category. A and B follow from the
        // XSPF list, B with no album and so no group.
        assertEquals("1 X/News/null 2 A/G1/a.png 3 B/null/null", describe(screen.channels));
        Channel x = screen.channels.get(0);
        // The live URL is built as server/live/username/password/stream_id.ts. tv_archive_duration
        // 2 becomes a catch-up duration of 2, and the channel keeps its playlist's username and
        // id.
        assertEquals(u + "/live/u/p/7.ts 2 u " + xc.id, x.url + " " + x.catchup.duration + " " + x.playlist.username + " " + x.playlist.id);
        assertEquals(u + "/xmltv.php?username=u&password=p", PlaylistUpdater.epgStore.listSources(2).get(0).url);
    }

    @Test
    public void aVodPlaylistFillsTheVodList() throws Exception {
        write("vod.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"Films\",Big Film\nU/film.ts\n");
        addPlaylist(u + "/vod.m3u", 1, true);
        start();
        waitFor(() -> screen.vod != null);
        assertEquals("Big Film", screen.vod.get(0).name);
        // A VOD playlist fills only the VOD list; the channel list is never set.
        assertNull(screen.channels);
    }

    @Test
    public void anUnreachablePlaylistEndsInNothingUpdated() throws Exception {
        // Nothing listens on port 1, so the download fails.
        addPlaylist("http://127.0.0.1:1/list.m3u", 1, false);
        start();
        waitFor(() -> !updater.isUpdatePending());
        // A forced request after the first pass ends, which must end in the "Nothing updated"
        // notice.
        updater.requestUpdate(true, true, true, false);
        waitFor(() -> screen.notices.contains("Nothing updated"));
    }

    @Test
    public void theIptvDataServerSuppliesTheFilteredPlaylist() throws Exception {
        write("playlist.m3u", "#EXTM3U\n#EXTINF:-1,A\nU/a.ts\n#EXTINF:-1,B\nU/b.ts\n#EXTINF:-1,C\nU/c.ts\n");
        write("filter.txt", "C\nA\n");
        // The data server setting is the only source here; no playlist is added to the database.
        MainActivity.prefs.edit().putString("pref_key_iptv_data_server", u).commit();
        start();
        waitFor(() -> screen.channels != null);
        // numbered before the filter applies, as PlaylistUpdater does it
        assertEquals("1 A/null/null 3 C/null/null", describe(screen.channels));
        // Worked example: A, B and C get numbers 1, 2 and 3, and the filter keeps C and A. They
        // are shown in playlist order, A then C, with numbers 1 and 3.
        assertEquals(-1, screen.channels.get(0).playlist.numPref);
    }
}
