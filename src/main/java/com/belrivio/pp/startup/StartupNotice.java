package com.belrivio.pp.startup;

/**
 * Tells whether the notice is shown at start.
 */
public class StartupNotice
{
    public static boolean shouldShow()
    {
        // gap: [updater]
        return false;
    }
}
