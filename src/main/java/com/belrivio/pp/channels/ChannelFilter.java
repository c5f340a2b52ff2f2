package com.belrivio.pp.channels;

import java.util.ArrayList;

/**
 * Applies the user's channel customisations: hidden groups and EPG shifts.
 */
public class ChannelFilter
{
    /**
     * Filters the list in place. managementMode keeps hidden groups so they can be managed;
     * afterLoad is true for a freshly loaded playlist.
     */
    public static void apply(ArrayList<Channel> list, boolean managementMode, boolean afterLoad)
    {
        // gap: [updater]
    }

    /**
     * EPG shift of the channel in hours.
     */
    public static int getEpgShift(Channel channel)
    {
        // gap: [updater]
        return 0;
    }

    public static boolean isGroupVisible(Channel channel)
    {
        // gap: [updater]
        return true;
    }
}
