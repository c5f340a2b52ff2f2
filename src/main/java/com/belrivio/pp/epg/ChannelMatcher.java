package com.belrivio.pp.epg;

import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.channels.Channel;

import java.util.ArrayList;

/**
 * Attaches the EPG data stored in epg.db to channels.
 */
public class ChannelMatcher
{
    private PlaylistUpdater updater = null;

    public ChannelMatcher(PlaylistUpdater updater)
    {
        this.updater = updater;
    }

    /**
     * Matches EPG to the channels of the list in place. localCache is true when update conditions
     * supply the data. Returns the number of groups matched.
     */
    public int match(ArrayList<Channel> list, boolean localCache, boolean fromDatabase, boolean single)
    {
        // gap: [epg]
        return 0;
    }

    /**
     * Matches for the EPG assign mode. Returns the number of groups matched.
     */
    public int matchForAssign(ArrayList<Channel> list, boolean localCache)
    {
        // gap: [epg]
        return 0;
    }
}
