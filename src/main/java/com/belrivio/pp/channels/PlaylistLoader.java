package com.belrivio.pp.channels;

import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.model.ChannelItem;

import java.util.ArrayList;

/**
 * Reads the channels of M3U, XC and XSPF playlists and collects the EPG URLs they declare.
 */
public class PlaylistLoader
{
    private ArrayList<String> epgUrls = null;

    /**
     * Forgets the EPG URLs collected by earlier loads.
     */
    public void reset()
    {
        epgUrls = null;
    }

    /**
     * Appends the channels of the playlist to outList. fromConditions is true for the playlist
     * that update conditions supply. Returns 0 on success.
     */
    public int load(ChannelItem playlist, ArrayList<Channel> outList, boolean fromConditions, PlaylistUpdater updater)
    {
        // gap: [updater]
        return -1;
    }

    /**
     * EPG URLs declared by the loaded playlists, or null when there are none.
     */
    public ArrayList<String> getEpgUrls()
    {
        return epgUrls;
    }
}
