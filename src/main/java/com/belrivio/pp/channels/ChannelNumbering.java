package com.belrivio.pp.channels;

import java.util.ArrayList;

/**
 * Gives each channel its number in the list.
 */
public class ChannelNumbering
{
    /**
     * Numbers the channels from 1 in list order; groups get no number.
     */
    public static void assign(ArrayList<Channel> list)
    {
        if (list == null)
            return;

        // Numbers run on across groups: group, A, B, group, C gives A 1, B 2, C 3.
        int number = 1;

        for (Channel ch : list)
        {
            if (ch.isGroup)
                continue;

            ch.number = number++;
        }
    }
}
