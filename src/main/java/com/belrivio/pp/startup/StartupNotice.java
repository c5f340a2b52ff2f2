package com.belrivio.pp.startup;

import com.belrivio.pp.MainActivity;

/**
 * Tells whether the notice is shown at start.
 */
public class StartupNotice
{
    /**
     * True on the first start only; the notice is then marked as shown.
     */
    public static boolean shouldShow()
    {
        if (MainActivity.prefs.getBoolean("pref_key_startup_notice_shown", false))
            return false;

        // Marked before returning, so a second call in the same run already returns false.
        MainActivity.prefs.edit().putBoolean("pref_key_startup_notice_shown", true).apply();

        return true;
    }
}
