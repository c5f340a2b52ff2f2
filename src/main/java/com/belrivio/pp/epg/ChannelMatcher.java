package com.belrivio.pp.epg;

import android.database.Cursor;

import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.channels.ChannelFilter;
import com.belrivio.pp.util.FileDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Attaches the EPG data stored in epg.db to channels.
 */
public class ChannelMatcher
{
    /**
     * The EPG channels (tvg id and name, no programmes) that EPG assign mode offers, by name; set
     * by matchForAssign. An assignment is stored in epgCustoms.xml in the files dir as
     * &lt;customs&gt;&lt;channel name="channel name" tvgId="EPG channel id" tvgName="EPG channel
     * name"/&gt;...&lt;/customs&gt;.
     */
    public static ArrayList<CatchupSettings> assignList = null;

    private PlaylistUpdater updater = null;

    public ChannelMatcher(PlaylistUpdater updater)
    {
        this.updater = updater;
    }

    /**
     * An epg_channel row with the shift (hours) of its source.
     */
    private static class EpgChannel extends CatchupSettings
    {
        long id;

        int shift;
    }

    /**
     * Matches EPG to the channels of the list in place. localCache is true when update conditions
     * supply the data. Returns the number of channels matched. fromDatabase: the list was read from
     * playlist.db, where only channels that had EPG keep an epg. single: one channel, no progress.
     */
    public int match(ArrayList<Channel> list, boolean localCache, boolean fromDatabase, boolean single)
    {
        // Keys are lower-cased; only the first row for a key is kept.
        HashMap<String, EpgChannel> byId = new HashMap<String, EpgChannel>(), byName = new HashMap<String, EpgChannel>();

        // Earlier sources come first and win.
        Cursor cursor = PlaylistUpdater.epgStore.database.rawQuery("SELECT c.id, c.tvg_id, c.tvg_name, s.shift FROM epg_channel c, epg_source s " +
                "WHERE c.id_epg_source=s.id AND c.deleted=0 AND s.num_pref" + (localCache ? "=-1" : ">0") + " ORDER BY s.num_pref, c.id", null);

        while (cursor.moveToNext())
        {
            EpgChannel c = new EpgChannel();
            c.id = cursor.getLong(0);
            c.tvgId = cursor.getString(1);
            c.tvgName = cursor.getString(2);
            c.shift = cursor.getInt(3);
            // Ids and names are indexed separately; a null id or name is left out of its map.
            put(byId, c.tvgId, c);
            put(byName, c.tvgName, c);
        }

        cursor.close();

        // Assignments are keyed by the playlist channel's name.
        HashMap<String, HashMap<String, String>> customs = ChannelFilter.readCustoms("epgCustoms.xml", "channel");
        HashMap<String, CatchupSettings> loaded = new HashMap<String, CatchupSettings>();
        int matched = 0;

        for (int i = 0; i < list.size(); i++)
        {
            Channel ch = list.get(i);

            // Groups get no EPG. A list read from the database re-matches only channels that
            // already had EPG.
            if (!ch.isGroup && (!fromDatabase || ch.epg != null))
            {
                HashMap<String, String> assigned = customs.get(ch.name);
                // An assignment replaces the channel's own tvg id and name entirely.
                EpgChannel c = assigned != null ? find(byId, assigned.get("tvgId"), byName, assigned.get("tvgName")) : find(byId, ch.tvgId, byName, ch.tvgName);

                // The channel name is tried as an EPG name only when nothing is assigned; an
                // assignment that finds nothing leaves the channel without EPG.
                if (c == null && assigned == null)
                    c = find(byId, null, byName, ch.name);

                // The shift adds the source's and the channel's hours, e.g. 2 + (-1) = 1. Channels
                // with the same EPG channel and total shift share one object.
                ch.epg = c == null ? null : programmes(c, c.shift + ChannelFilter.getEpgShift(ch), loaded);
                ch.selectAt(0);

                if (c != null)
                    matched++;
            }

            // Progress is the share of channels done, e.g. i = 50 of 200 gives 25%.
            if (!single)
                FileDownloader.updateProgress(i * 100f / list.size(), false, updater);
        }

        if (!single)
            FileDownloader.updateProgress(100f, true, updater);

        return matched;
    }

    /**
     * Matches for the EPG assign mode and fills assignList. Returns the number of channels matched.
     */
    public int matchForAssign(ArrayList<Channel> list, boolean localCache)
    {
        // DISTINCT lists the same id and name only once when several sources hold them.
        ArrayList<CatchupSettings> candidates = new ArrayList<CatchupSettings>();
        Cursor cursor = PlaylistUpdater.epgStore.database.rawQuery("SELECT DISTINCT c.tvg_id, c.tvg_name FROM epg_channel c, epg_source s " +
                "WHERE c.id_epg_source=s.id AND c.deleted=0 AND s.num_pref" + (localCache ? "=-1" : ">0"), null);

        while (cursor.moveToNext())
        {
            CatchupSettings c = new CatchupSettings();
            c.tvgId = cursor.getString(0);
            c.tvgName = cursor.getString(1);
            candidates.add(c);
        }

        cursor.close();

        Collections.sort(candidates, new Comparator<CatchupSettings>()
        {
            @Override
            public int compare(CatchupSettings a, CatchupSettings b)
            {
                // String.valueOf lets a null name sort as the text "null" instead of throwing.
                return String.valueOf(a.tvgName).compareToIgnoreCase(String.valueOf(b.tvgName));
            }
        });

        assignList = candidates;

        // fromDatabase is false, so every channel is matched again.
        return match(list, localCache, false, false);
    }

    /**
     * Assigns the EPG channel to the channel name in epgCustoms.xml.
     */
    public static void saveAssign(String name, CatchupSettings epgChannel)
    {
        ChannelFilter.saveCustoms("epgCustoms.xml", "customs", new String[] { "channel" }, "channel", name, "tvgId", epgChannel.tvgId, "tvgName", epgChannel.tvgName);
    }

    private static void put(HashMap<String, EpgChannel> map, String key, EpgChannel c)
    {
        // Locale.ROOT keeps the lower-casing the same whatever the device language.
        if (key != null && !map.containsKey(key.toLowerCase(Locale.ROOT)))
            map.put(key.toLowerCase(Locale.ROOT), c);
    }

    /**
     * The EPG channel of the tvg id, else of the name (both without regard to case), or null.
     */
    private static EpgChannel find(HashMap<String, EpgChannel> byId, String id, HashMap<String, EpgChannel> byName, String name)
    {
        EpgChannel c = id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));

        // A null id goes straight to the name; a null name gives null.
        return c != null || name == null ? c : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The programmes of the EPG channel shifted by hours, read once per channel and shift.
     */
    private static CatchupSettings programmes(EpgChannel c, int hours, HashMap<String, CatchupSettings> loaded)
    {
        // The key is the row and the shift, e.g. "17/2" for row 17 shifted by 2 hours.
        String key = c.id + "/" + hours;
        CatchupSettings epg = loaded.get(key);

        if (epg != null)
            return epg;

        epg = new CatchupSettings();
        epg.tvgId = c.tvgId;
        epg.tvgName = c.tvgName;

        // The long factor makes the product long; 2 hours gives 7,200,000 ms.
        long shift = hours * 60 * 60 * 1000L;
        Cursor cursor = PlaylistUpdater.epgStore.database.rawQuery("SELECT start, stop, title, category, description FROM epg_programme " +
                "WHERE id_epg_channel=? AND deleted=0 ORDER BY start", new String[] { Long.toString(c.id) });

        while (cursor.moveToNext())
        {
            EpgEntry p = new EpgEntry();
            // Zero means unknown and stays 0 instead of becoming the shift.
            p.start = cursor.getLong(0) == 0 ? 0 : cursor.getLong(0) + shift;
            p.stop = cursor.getLong(1) == 0 ? 0 : cursor.getLong(1) + shift;
            p.title = cursor.getString(2);
            p.category = cursor.getString(3);
            p.description = cursor.getString(4);
            p.channelId = c.tvgId;
            epg.programmes.add(p);
        }

        cursor.close();
        loaded.put(key, epg);

        return epg;
    }
}
