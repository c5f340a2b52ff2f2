/*
 * Tests PlaylistLoader, ChannelFilter and ChannelArranger without running MainActivity. Each test
 * writes its input files first: an M3U file at FileDownloader's local path for a key, or customs
 * XML and order files in the app's files folder. It then calls the class on a channel list. The
 * helper channels builds a list from "name/group" strings, and names joins the names so an order
 * can be asserted as one string.
 */
package com.belrivio.pp.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.util.FileDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The rules the playlist update rests on: the M3U attributes, the customisations and the saved order. */
@RunWith(RobolectricTestRunner.class)
public class ChannelRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // No MainActivity is built here, so its static context and preferences are set by hand
        // before each test.
        MainActivity.appContext = app;
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void write(String path, String text) throws Exception {
        Files.write(new File(path).toPath(), text.getBytes());
    }

    private static ArrayList<Channel> channels(String... nameGroup) {
        ArrayList<Channel> list = new ArrayList<>();
        for (String s : nameGroup) {
            Channel ch = new Channel();
            // The string is split on "/": "A/G1" gives name A and group G1. A string without a
            // slash throws ArrayIndexOutOfBoundsException.
            ch.name = s.split("/")[0];
            ch.groupTitle = s.split("/")[1];
            list.add(ch);
        }
        return list;
    }

    private static String names(ArrayList<Channel> list) {
        StringBuilder s = new StringBuilder();
        for (Channel c : list)
            s.append(c.name);
        return s.toString();
    }

    @Test
    public void m3uAttributesGroupsAndEpgUrls() throws Exception {
        write(FileDownloader.getLocalPath("playlist1"), "#EXTM3U x-tvg-url=\"http://e/1.xml,http://e/2.zip\"\n"
                + "#EXTINF:-1 tvg-shift=\"+2\" group-title=\"A, B\" radio=\"true\" catchup=\"Append\" catchup-days=\"5\" catchup-source=\"?s={utc}\",One, too\n"
                + "http://s/1\n#EXTGRP:G\nhttp://s/2\nhttp://s/3\n");
        ChannelItem playlist = new ChannelItem();
        playlist.key = "playlist1";
        ArrayList<Channel> list = new ArrayList<>();
        PlaylistLoader loader = new PlaylistLoader();
        // load returns 0 when the key's local file is read; the key "none" has no file and gives
        // -1.
        assertEquals(0, loader.load(playlist, list, false, null));
        Channel c = list.get(0);
        assertEquals("One, too/A, B/2/true/append/?s={utc}/5", c.name + "/" + c.groupTitle + "/" + c.tvgShift + "/" + c.radio + "/" + c.catchup.getType() + "/" + c.catchup.source + "/" + c.catchup.duration);
        assertEquals("http://s/2/G http://s/3/null", list.get(1).name + "/" + list.get(1).groupTitle + " " + list.get(2).name + "/" + list.get(2).groupTitle);
        assertEquals("[http://e/1.xml, http://e/2.zip]", loader.getEpgUrls().toString());
        playlist.key = "none";
        assertEquals(-1, loader.load(playlist, list, false, null));
    }

    @Test
    public void customsHideGroupsMarkChannelsAndShiftTheEpg() throws Exception {
        write(app.getFilesDir() + "/channelsCustoms.xml", "<customs><channel name=\"A\" favorite=\"true\" shift=\"-2\"/>"
                + "<group name=\"G2\" hidden=\"true\"/><group name=\"G3\" locked=\"true\"/></customs>");
        ArrayList<Channel> list = channels("A/G1", "B/G2", "C/G3");
        // Worked example: group G2 is hidden, so B drops out. A becomes a favourite, its shift of
        // -2 replaces tvgShift, and C is locked through group G3.
        ChannelFilter.apply(list, false, true);
        assertEquals("AC", names(list));
        assertTrue(list.get(0).favorite && !list.get(0).locked && list.get(1).locked);
        assertEquals(-2, list.get(0).tvgShift);
        // management mode shows the hidden group so that it can be shown again
        list = channels("A/G1", "B/G2");
        ChannelFilter.apply(list, true, true);
        assertEquals("AB", names(list));
        assertFalse(ChannelFilter.isGroupVisible(list.get(1)));
    }

    @Test
    public void savedOrderArrangesGroupsThenChannels() throws Exception {
        write(app.getFilesDir() + "/groupsOrder.txt", "G2\nG1\n");
        write(app.getFilesDir() + "/channelsOrder.txt", "B\n");
        // Worked example: the groups go G2, G1, then G3, which is not listed, last. Within G1, the
        // listed channel B comes before A, so the order is C B A D. With true, only the channel
        // order applies: B, then the rest as given, A C D.
        assertEquals("CBAD", names(ChannelArranger.arrange(channels("A/G1", "B/G1", "C/G2", "D/G3"), false, null)));
        // channels management moves channels across groups: only the channel order applies
        assertEquals("BACD", names(ChannelArranger.arrange(channels("A/G1", "B/G1", "C/G2", "D/G3"), true, null)));
    }
}
