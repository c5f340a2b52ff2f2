package com.belrivio.pp.epg;

import java.util.Objects;

/**
 * One programme of an EPG channel. Times are in ms, 0 when unknown.
 */
public class EpgEntry
{
    public long start = 0;

    public long stop = 0;

    public String title = null;

    public String category = null;

    public String description = null;

    /**
     * Id of the EPG channel the programme belongs to; null never matches another programme.
     */
    public String channelId = null;

    /**
     * Value equality, so a re-read programme with the same data counts as unchanged.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (!(o instanceof EpgEntry))
            return false;

        EpgEntry e = (EpgEntry) o;

        // channelId takes part, so the same show on two channels counts as two programmes.
        return start == e.start && stop == e.stop && Objects.equals(title, e.title) && Objects.equals(category, e.category) &&
                Objects.equals(description, e.description) && Objects.equals(channelId, e.channelId);
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal programmes hash alike.
        return Objects.hash(start, stop, title, category, description, channelId);
    }
}
