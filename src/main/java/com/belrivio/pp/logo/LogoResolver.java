package com.belrivio.pp.logo;

/**
 * Finds logos for channel names.
 */
public class LogoResolver
{
    /**
     * Logo URL for the channel name, or null.
     */
    public static String findLogoUrl(String name)
    {
        // gap: [updater]
        return null;
    }

    /**
     * Supposed logo file name for the channel name; empty when there is none.
     */
    public static String findSupposedLogo(String name)
    {
        // gap: [updater]
        return "";
    }
}
