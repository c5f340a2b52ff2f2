package com.belrivio.pp.channels;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.util.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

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
            if (!order.containsKey(name))
                order.put(name, order.size());
        }

        return order;
    }

    private static int rank(HashMap<String, Integer> order, String name)
    {
        Integer position = order.get(name);

        return position == null ? Integer.MAX_VALUE : position;
    }

    /**
     * Returns the arranged list: groups in their saved order, and within them channels in theirs;
     * what is not listed follows in playlist order. channelsManagement arranges for the channels
     * management mode, where channels are moved across groups, so only the channel order applies.
     */
    public static ArrayList<Channel> arrange(ArrayList<Channel> list, boolean channelsManagement, PlaylistUpdater updater)
    {
        final HashMap<String, Integer> groups = channelsManagement ? new HashMap<String, Integer>() : readOrder("groupsOrder.txt"), channels = readOrder("channelsOrder.txt");

        ArrayList<Channel> arranged = new ArrayList<Channel>(list);

        Collections.sort(arranged, new Comparator<Channel>()
        {
            @Override
            public int compare(Channel a, Channel b)
            {
                int c = Integer.compare(rank(groups, a.groupTitle), rank(groups, b.groupTitle));

                return c != 0 ? c : Integer.compare(rank(channels, a.name), rank(channels, b.name));
            }
        });

        return arranged;
    }
}
