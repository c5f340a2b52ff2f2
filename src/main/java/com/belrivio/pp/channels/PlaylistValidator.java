package com.belrivio.pp.channels;

import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.model.ChannelItem;

/**
 * Downloads a playlist and tells whether it changed since the last download.
 */
public class PlaylistValidator
{
    private PlaylistUpdater updater = null;

    public PlaylistValidator(PlaylistUpdater updater)
    {
        this.updater = updater;
    }

    /**
     * Returns true when the playlist was downloaded and differs from the stored copy.
     */
    public boolean update(ChannelItem playlist)
    {
        // gap: [updater]
        return false;
    }
}
