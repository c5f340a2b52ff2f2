package com.belrivio.pp.epg;

import com.belrivio.pp.PlaylistUpdater;

/**
 * Downloads zipped EPG sources (type 2) and loads what they hold.
 */
public class EpgDownloader
{
    public static void downloadZip(EpgSource source, PlaylistUpdater updater)
    {
        // gap: [epg]
    }
}
