package com.belrivio.pp.logo;

import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.channels.Channel;

import java.util.ArrayList;

/**
 * Downloads channel logos into the logos dir.
 */
public class LogoDownloader
{
    private PlaylistUpdater updater = null;

    public LogoDownloader(PlaylistUpdater updater)
    {
        this.updater = updater;
    }

    /**
     * supposed also downloads the logos that LogoResolver supposes; assign is the logos assign mode.
     */
    public void download(ArrayList<Channel> list, boolean supposed, boolean assign)
    {
        // gap: [updater]
    }

    public void downloadPending(ArrayList<Channel> list, boolean assign)
    {
        // gap: [updater]
    }

    public void cancel()
    {
        // gap: [updater]
    }
}
