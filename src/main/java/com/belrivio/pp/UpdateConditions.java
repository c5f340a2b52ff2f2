package com.belrivio.pp;

import android.text.TextUtils;

import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.model.ChannelItem;

import java.util.ArrayList;

/**
 * Update conditions: when the IPTV data server is set (pref_key_iptv_data_server), that server
 * supplies the playlist and the EPG (the playlist and the source numbered -1) and its channel
 * filter applies.
 */
public class UpdateConditions
{
    private PlaylistUpdater updater = null;

    private boolean fullLoad = false;

    private String playlistSettings = null, epgSettings = null;

    public static boolean isEnabled()
    {
        return !TextUtils.isEmpty(MainActivity.prefs.getString("pref_key_iptv_data_server", null));
    }

    public UpdateConditions(PlaylistUpdater updater)
    {
        this.updater = updater;
    }

    /**
     * True when the playlist is the one that update conditions own.
     */
    public boolean isActive(ChannelItem playlist)
    {
        // gap: [updater]
        return false;
    }

    /**
     * Settings for the next pass; either settings may be null.
     */
    public void configure(boolean fullLoad, String playlistSettings, String epgSettings)
    {
        this.fullLoad = fullLoad;
        this.playlistSettings = playlistSettings;
        this.epgSettings = epgSettings;
    }

    /**
     * Returns true when the playlist was downloaded and changed.
     */
    public boolean downloadPlaylist()
    {
        // gap: [updater]
        return false;
    }

    /**
     * Returns true when the EPG was downloaded.
     */
    public boolean downloadEpg()
    {
        // gap: [updater]
        return false;
    }

    public boolean hasChannelFilter()
    {
        // gap: [updater]
        return false;
    }

    public void applyFilter(ArrayList<Channel> list)
    {
        // gap: [updater]
    }
}
