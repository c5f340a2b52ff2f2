package com.belrivio.pp.epg;

import com.belrivio.pp.PlaylistUpdater;

/**
 * Decides by the source's download case whether its EPG is downloaded on this pass.
 */
public class ChannelDownloadChecker
{
    private PlaylistUpdater updater = null;

    public ChannelDownloadChecker(PlaylistUpdater updater)
    {
        this.updater = updater;
    }

    /**
     * Returns true when the source needs a download; force asks for one regardless of its age.
     */
    public boolean needsDownload(EpgSource source, boolean force)
    {
        // gap: [epg]
        return false;
    }
}
