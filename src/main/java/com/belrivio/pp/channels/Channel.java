package com.belrivio.pp.channels;

import android.graphics.Bitmap;

import com.belrivio.pp.archive.ArchiveSource;
import com.belrivio.pp.epg.CatchupSettings;
import com.belrivio.pp.epg.EpgEntry;
import com.belrivio.pp.model.ChannelItem;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A channel of a playlist, or a group of channels.
 */
public class Channel
{
    /** The playlist the channel comes from. */
    public ChannelItem playlist = null;

    public String url = null;

    public String tvgId = null;

    public String tvgName = null;

    public String tvgLogo = null;

    /** EPG shift in hours. */
    public int tvgShift = 0;

    public String groupTitle = null;

    public String name = null;

    public boolean radio = false;

    public String description = null;

    public String userAgent = null;

    public String xForwardedFor = null;

    public String extCtrl = null;

    /** Number in the channel list, set by ChannelNumbering. */
    public int number = 0;

    /** Appended to the URL when the channel is played. */
    public String extra = null;

    public boolean isGroup = false;

    public boolean favorite = false;

    public boolean locked = false;

    /** The logo: a file name in the logos dir, or a URL. */
    public String logo = null;

    public Bitmap logoImage = null;

    /** True when the logo was chosen in logos assign mode. */
    public boolean logoAssigned = false;

    /** The logo replaced in logos assign mode. */
    public String previousLogo = null;

    /** The matched EPG channel, null when no EPG was found. */
    public CatchupSettings epg = null;

    /** Catch-up settings, null when the channel has none. */
    public ArchiveSource catchup = null;

    /** Absolute start time (ms) of catch-up playback, 0 when live. */
    public long catchupOffset = 0;

    /** Absolute end time (ms) of catch-up playback, 0 when unknown. */
    public long endPos = 0;

    /**
     * Filled into {catchup-id}; null fills it with nothing.
     */
    public String catchupId = null;

    /** The programme at the selected or live time, null when none. */
    public EpgEntry currentEpg = null;

    /** Index of currentEpg in epg.programmes, -1 when none. */
    public int currentIndex = -1;

    /** The programme after currentEpg, null when none. */
    public EpgEntry nextEpg = null;

    /** Start and stop (ms) of currentEpg, 0 when unknown. */
    public long epgStart = 0, epgEnd = 0;

    public Channel()
    {
    }

    /**
     * A shallow copy: epg, catchup, logoImage and the programme entries are shared with ch.
     */
    public Channel(Channel ch)
    {
        playlist = ch.playlist;
        url = ch.url;
        tvgId = ch.tvgId;
        tvgName = ch.tvgName;
        tvgLogo = ch.tvgLogo;
        tvgShift = ch.tvgShift;
        groupTitle = ch.groupTitle;
        name = ch.name;
        radio = ch.radio;
        description = ch.description;
        userAgent = ch.userAgent;
        xForwardedFor = ch.xForwardedFor;
        extCtrl = ch.extCtrl;
        number = ch.number;
        extra = ch.extra;
        isGroup = ch.isGroup;
        favorite = ch.favorite;
        locked = ch.locked;
        logo = ch.logo;
        logoImage = ch.logoImage;
        logoAssigned = ch.logoAssigned;
        previousLogo = ch.previousLogo;
        epg = ch.epg;
        catchup = ch.catchup;
        catchupOffset = ch.catchupOffset;
        endPos = ch.endPos;
        catchupId = ch.catchupId;
        currentEpg = ch.currentEpg;
        currentIndex = ch.currentIndex;
        nextEpg = ch.nextEpg;
        epgStart = ch.epgStart;
        epgEnd = ch.epgEnd;
    }

    /**
     * True when ch is the same channel (or group): same kind, URL and name. Null never matches.
     */
    public boolean matches(Channel ch)
    {
        // Playlist, number and flags are not compared, so equal entries from two playlists match.
        return ch != null && isGroup == ch.isGroup && Objects.equals(url, ch.url) && Objects.equals(name, ch.name);
    }

    /**
     * True when ch shows the same EPG data: the same EPG channel, or no EPG on both.
     */
    public boolean hasSameEpg(Channel ch)
    {
        if (ch == null)
            return false;

        // The same object, or no EPG on both, matches at once.
        if (epg == ch.epg)
            return true;

        // Distinct EPG objects match when tvgId and tvgName both agree, with null equal to null.
        return epg != null && ch.epg != null && Objects.equals(epg.tvgId, ch.epg.tvgId)
                && Objects.equals(epg.tvgName, ch.epg.tvgName);
    }

    /**
     * Resolves currentEpg, currentIndex, nextEpg, epgStart and epgEnd for the time t (ms); 0 means
     * now.
     */
    public void selectAt(long t)
    {
        if (t == 0)
            t = System.currentTimeMillis();

        // Cleared first so that a time with no programme keeps nothing from an earlier call.
        currentEpg = null;
        currentIndex = -1;
        nextEpg = null;
        epgStart = epgEnd = 0;

        // With no EPG or no programme list, everything stays cleared.
        ArrayList<EpgEntry> programmes = epg == null ? null : epg.programmes;

        if (programmes == null)
            return;

        for (int i = 0; i < programmes.size(); i++)
        {
            EpgEntry p = programmes.get(i);

            // A start of 0 is taken as unknown. The stop is exclusive, so at a boundary the later
            // programme is chosen; the first match in list order wins.
            if (p != null && p.start != 0 && p.start <= t && t < p.stop)
            {
                currentEpg = p;
                currentIndex = i;
                // The next entry in list order, not searched by time; null after the last.
                nextEpg = i + 1 < programmes.size() ? programmes.get(i + 1) : null;
                epgStart = p.start;
                epgEnd = p.stop;

                return;
            }
        }
    }
}
