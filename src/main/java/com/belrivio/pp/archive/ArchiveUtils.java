package com.belrivio.pp.archive;

import com.belrivio.pp.channels.Channel;

/**
 * Catch-up helpers for channels.
 */
public class ArchiveUtils
{
    /**
     * Days of archive the channel offers, 0 when it has no catch-up.
     */
    public static int countArchiveDays(Channel channel)
    {
        if (channel == null || channel.catchup == null || channel.catchup.getType() == null ||
                channel.catchup.getType().length() == 0 || channel.catchup.duration < 0)
            return 0;

        return channel.catchup.duration;
    }

    /**
     * Moves the channel's catch-up playback to the absolute time start (ms). Returns false when
     * the position cannot be set.
     */
    public static boolean setCatchupPosition(Channel channel, int duration, long start, String catchupId)
    {
        // gap: [play]
        return false;
    }

    /**
     * Returns the channel to live playback.
     */
    public static void clearCatchup(Channel channel)
    {
        if (channel == null)
            return;

        channel.catchupOffset = 0;
        channel.endPos = 0;
        channel.catchupId = null;
    }
}
