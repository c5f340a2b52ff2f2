package com.belrivio.pp;

import android.text.TextUtils;

import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.channels.PlaylistValidator;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.util.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Update conditions: when the IPTV data server is set (pref_key_iptv_data_server), that server
 * supplies the playlist and the EPG (the playlist and the source numbered -1) and its channel
 * filter applies.
 */
public class UpdateConditions
{
    /**
     * The updater is passed on to the downloads.
     */
    private PlaylistUpdater updater = null;

    private boolean fullLoad = false;

    private String playlistPath = null, epgPath = null;

    public static boolean isEnabled()
    {
        // A missing or empty server setting disables update conditions.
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
        // The playlist numbered -1 is the one the data server supplies; null is never it.
        return playlist != null && playlist.numPref == -1;
    }

    /**
     * Settings for the next pass; either path may be null.
     */
    public void configure(boolean fullLoad, String playlistPath, String epgPath)
    {
        this.fullLoad = fullLoad;
        this.playlistPath = playlistPath;
        this.epgPath = epgPath;
    }

    /**
     * URL of a file on the data server, e.g. http://server/playlist.m3u.
     */
    private static String getServerFile(String name)
    {
        String server = MainActivity.prefs.getString("pref_key_iptv_data_server", "");

        if (!server.contains("://"))
            server = "http://" + server;

        return (server.endsWith("/") ? server : server + "/") + name;
    }

    /**
     * On a full load, downloads the server's playlist.m3u to the playlist's copy (playlistPath)
     * and its channel filter, filter.txt, beside it. Returns true when the playlist
     * was downloaded and changed.
     */
    public boolean downloadPlaylist()
    {
        if (!fullLoad || playlistPath == null)
            return false;

        PlaylistValidator validator = new PlaylistValidator(updater);
        // The filter goes beside the playlist copy, where readFilter looks. Its result is ignored,
        // so the playlist is fetched even when the filter is not.
        validator.fetch(getServerFile("filter.txt"), playlistPath + ".filter");

        return validator.fetch(getServerFile("playlist.m3u"), playlistPath);
    }

    /**
     * Downloads the server's epg.xml to the EPG source's copy (epgPath). Returns true
     * when the EPG was downloaded.
     */
    public boolean downloadEpg()
    {
        return epgPath != null && FileDownloader.downloadFile(epgPath, getServerFile("epg.xml"), 15000, 60000, updater);
    }

    /**
     * The channel filter: the names of the channels to keep, one a line; empty when there is none.
     */
    private HashSet<String> readFilter()
    {
        // Read from disk on each call, so a newly downloaded filter applies at once.
        return new HashSet<String>(FileDownloader.readLines(new File(playlistPath + ".filter")));
    }

    /**
     * True while update conditions are enabled and their server gave a channel filter.
     */
    public boolean hasChannelFilter()
    {
        // playlistPath is checked first because the filter file name is built from it.
        return isEnabled() && playlistPath != null && !readFilter().isEmpty();
    }

    /**
     * Keeps only the channels whose name the filter lists.
     */
    public void applyFilter(ArrayList<Channel> list)
    {
        HashSet<String> names = readFilter();

        // Walks backwards so a removal does not shift channels still to check. An empty filter
        // removes every channel.
        for (int i = list.size() - 1; i >= 0; i--)
        {
            if (!names.contains(list.get(i).name))
                list.remove(i);
        }
    }
}
