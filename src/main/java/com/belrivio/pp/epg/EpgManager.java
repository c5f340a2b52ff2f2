package com.belrivio.pp.epg;

import com.belrivio.pp.channels.Channel;

/**
 * Programme reminders.
 */
public class EpgManager
{
    public static boolean isEnabled()
    {
        // gap: [epg]
        return false;
    }

    /**
     * Returns true when a reminder is set for the programme of the channel.
     */
    public static boolean isScheduled(EpgEntry programme, Channel channel)
    {
        // gap: [epg]
        return false;
    }
}
