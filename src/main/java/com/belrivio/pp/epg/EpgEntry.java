package com.belrivio.pp.epg;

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

    private static boolean same(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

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

        return start == e.start && stop == e.stop && same(title, e.title) && same(category, e.category) &&
                same(description, e.description) && same(channelId, e.channelId);
    }

    @Override
    public int hashCode()
    {
        int h = (int) (start ^ (start >>> 32));
        h = 31 * h + (int) (stop ^ (stop >>> 32));
        h = 31 * h + (title == null ? 0 : title.hashCode());
        h = 31 * h + (category == null ? 0 : category.hashCode());
        h = 31 * h + (description == null ? 0 : description.hashCode());
        h = 31 * h + (channelId == null ? 0 : channelId.hashCode());
        return h;
    }
}
