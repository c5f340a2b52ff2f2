package com.belrivio.pp.channels;

import com.belrivio.pp.PlaylistUpdater;

import java.util.ArrayList;

/**
 * Orders channels and groups by the saved user order.
 */
public class ChannelArranger
{
    /**
     * Returns the arranged list. channelsManagement arranges for the channels management mode.
     */
    public static ArrayList<Channel> arrange(ArrayList<Channel> list, boolean channelsManagement, PlaylistUpdater updater)
    {
        // gap: [updater]
        return list;
    }
}
