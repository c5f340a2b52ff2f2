package com.belrivio.pp.channels;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.player.MediaCache;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.util.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Orders channels and groups by the saved user order: groupsOrder.txt and channelsOrder.txt in
 * the files dir, one group or channel name a line.
 */
public class ChannelArranger
{
    /**
     * Position of each name in the order file; an empty map when there is none.
     */
    private static HashMap<String, Integer> readOrder(String fileName)
    {
        HashMap<String, Integer> order = new HashMap<String, Integer>();

        for (String name : FileDownloader.readLines(new File(MainActivity.appContext.getFilesDir(), fileName)))
        {
            // Only the first line of a repeated name counts, so positions run on without gaps: A,
            // B, A, C gives 0, 1, 2.
            if (!order.containsKey(name))
                order.put(name, order.size());
        }

        return order;
    }

    /**
     * Saves an order file (groupsOrder.txt or channelsOrder.txt), one name a line.
     */
    public static void saveOrder(String fileName, ArrayList<String> names)
    {
        try
        {
            // Replaces the whole file.
            Files.write(new File(MainActivity.appContext.getFilesDir(), fileName).toPath(), names, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            // Not written: the order lasts until the next start.
        }
    }

    private static int rank(HashMap<String, Integer> order, String name)
    {
        Integer position = order.get(name);

        // Unlisted names rank after every listed one. The sort is stable, so they keep playlist
        // order.
        return position == null ? Integer.MAX_VALUE : position;
    }

    /**
     * Returns the arranged list: groups in their saved order, and within them channels in theirs;
     * what is not listed follows in playlist order. channelsManagement arranges for the channels
     * management mode, where channels are moved across groups, so only the channel order applies,
     * or the names with "sort by name". Adaptive sorting puts the channels played most often first
     * within their group.
     */
    public static ArrayList<Channel> arrange(ArrayList<Channel> list, boolean channelsManagement, PlaylistUpdater updater)
    {
        // In management mode the empty group map ranks every group equal, so groups do not limit
        // the order.
        final HashMap<String, Integer> groups = channelsManagement ? new HashMap<String, Integer>() : readOrder("groupsOrder.txt"), channels = readOrder("channelsOrder.txt");
        final boolean byName = channelsManagement && MainActivity.prefs.getBoolean("pref_key_channels_list_sort_by_name", false);
        final IdentityHashMap<Channel, Integer> hits = new IdentityHashMap<Channel, Integer>();

        if (!channelsManagement && MainActivity.prefs.getBoolean("pref_key_channels_list_adaptive_sorting", false))
        {
            for (Channel ch : list)
            {
                MediaCache.CacheEntry entry = MediaCache.get(PlaybackController.resolveUrl(ch));
                // Negated so more plays sort first; a channel missing from the cache gets 0, after
                // every channel with plays.
                hits.put(ch, entry == null ? 0 : -entry.hits);
            }
        }

        // Sorted as a copy; the caller's list keeps its order.
        ArrayList<Channel> arranged = new ArrayList<Channel>(list);

        Collections.sort(arranged, new Comparator<Channel>()
        {
            @Override
            public int compare(Channel a, Channel b)
            {
                int c = Integer.compare(rank(groups, a.groupTitle), rank(groups, b.groupTitle));

                // hits holds every channel of the list or none, so get never gives null here.
                if (c == 0 && !hits.isEmpty())
                    c = Integer.compare(hits.get(a), hits.get(b));

                if (c == 0 && byName)
                    c = String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));

                return c != 0 ? c : Integer.compare(rank(channels, a.name), rank(channels, b.name));
            }
        });

        return arranged;
    }
}
