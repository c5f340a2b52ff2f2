package com.belrivio.pp.epg;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;

/**
 * Decides by the source's download case whether its EPG is downloaded on this pass.
 */
public class ChannelDownloadChecker
{
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; this fits in int arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    /**
     * Preference holding a source's last download time (ms), followed by the source id.
     */
    private static final String LAST_DOWNLOAD = "epg_last_download_";

    private PlaylistUpdater updater = null;

    public ChannelDownloadChecker(PlaylistUpdater updater)
    {
        this.updater = updater;
    }

    /**
     * Returns true when the source needs a download; force asks for one regardless of its age.
     * A new or changed source, and one whose data has run out (or never came), is downloaded
     * whatever its case; otherwise case 2 downloads each time, 3 once a day, 4 once a week.
     */
    public boolean needsDownload(EpgSource source, boolean force)
    {
        if (force || source.changed || source.downloadCase == 2 || !PlaylistUpdater.epgStore.isSourceFresh(source))
            return true;

        // A source never downloaded reads 0, so its age is the whole clock value and it counts as
        // due.
        long age = System.currentTimeMillis() - MainActivity.prefs.getLong(LAST_DOWNLOAD + source.id, 0);

        // Any other case downloads only when forced, changed or no longer fresh.
        return (source.downloadCase == 3 && age >= DAY) || (source.downloadCase == 4 && age >= 7 * DAY);
    }

    /**
     * Records now as the source's last download.
     */
    static void setDownloaded(EpgSource source)
    {
        MainActivity.prefs.edit().putLong(LAST_DOWNLOAD + source.id, System.currentTimeMillis()).apply();
    }
}
