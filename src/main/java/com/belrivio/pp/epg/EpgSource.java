package com.belrivio.pp.epg;

import com.belrivio.pp.util.FileDownloader;

import java.util.Objects;

/**
 * An EPG source (an epg_source row).
 */
public class EpgSource
{
    public long id = 0;

    /**
     * The user's label of the source, e.g. "1".
     */
    public String userId = null;

    /**
     * n &gt; 0 is slot n of the EPG list, -1 is the source that update conditions own.
     */
    public int numPref = 0;

    public String url = null;

    /**
     * 1 XMLTV, 2 JTV or zip.
     */
    public int format = 1;

    /**
     * 1 if no data, 2 at each update, 3 once a day, 4 once a week.
     */
    public int downloadCase = 1;

    /**
     * Time shift in hours.
     */
    public int shift = 0;

    /**
     * Runtime only: key of the source's downloaded files.
     */
    public String key = null;

    /**
     * Runtime only: new or changed since the previous update request.
     */
    public boolean changed = false;

    /**
     * Settings handed to UpdateConditions.configure: the local path of the source's downloaded
     * copy (named by its key).
     */
    public String getSettings()
    {
        // The source's downloaded copy is named by key, so this path only exists once key is set.
        return FileDownloader.getLocalPath(key);
    }

    /**
     * Value equality over the stored fields.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (!(o instanceof EpgSource))
            return false;

        EpgSource s = (EpgSource) o;

        // key and changed are left out, so the same row compares equal before and after a download
        // or update request.
        return id == s.id && numPref == s.numPref && format == s.format && downloadCase == s.downloadCase &&
                shift == s.shift && Objects.equals(userId, s.userId) && Objects.equals(url, s.url);
    }

    @Override
    public int hashCode()
    {
        // This must hash exactly the fields equals compares, or equal sources land in different
        // buckets.
        return Objects.hash(id, numPref, format, downloadCase, shift, userId, url);
    }
}
