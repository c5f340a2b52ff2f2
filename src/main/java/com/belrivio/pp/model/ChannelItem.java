package com.belrivio.pp.model;

import com.belrivio.pp.util.FileDownloader;

import java.util.Objects;

/**
 * A playlist (a playlist row); for the XC format also an account.
 */
public class ChannelItem
{
    public long id = 0;

    /**
     * n &gt; 0 is slot n of the playlist list, -1 is the playlist that update conditions own.
     */
    public int numPref = 0;

    public String url = null;

    /**
     * 1 M3U, 2 XC, 3 XSPF.
     */
    public int format = 1;

    public String name = null;

    public boolean vod = false;

    public boolean checked = true;

    /**
     * Always stored as 1.
     */
    public boolean active = true;

    /**
     * XC account, set by the XC loading code from the playlist's url.
     */
    public String serverUrl = null, username = null, password = null;

    /**
     * Runtime only: key of the playlist's downloaded file, its encoding, and whether the last
     * update downloaded a changed copy.
     */
    public String key = null;

    public String encoding = null;

    public boolean updated = false;

    /**
     * Settings handed to UpdateConditions.configure: where the playlist's copy is kept, the
     * whole local path when full, else the file name (its key).
     */
    public String getSettings(boolean full)
    {
        return full ? FileDownloader.getLocalPath(key) : key;
    }

    /**
     * Value equality over the stored fields.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        // Uses instanceof, so an instance of a subclass can equal a ChannelItem.
        if (!(o instanceof ChannelItem))
            return false;

        ChannelItem p = (ChannelItem) o;

        // Leaves out active, the XC account and the runtime fields, so rows differing only there
        // are equal.
        return id == p.id && numPref == p.numPref && format == p.format && vod == p.vod && checked == p.checked &&
                Objects.equals(url, p.url) && Objects.equals(name, p.name);
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals; change both together.
        return Objects.hash(id, numPref, format, vod, checked, url, name);
    }
}
