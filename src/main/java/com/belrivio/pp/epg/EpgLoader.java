package com.belrivio.pp.epg;

import com.belrivio.pp.PlaylistUpdater;

/**
 * Reads XMLTV and JTV data of a source into epg.db.
 */
public class EpgLoader
{
    private PlaylistUpdater updater = null;

    public EpgLoader(PlaylistUpdater updater)
    {
        this.updater = updater;
    }

    public void load(EpgSource source)
    {
        // gap: [epg]
    }
}
