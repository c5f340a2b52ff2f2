package com.belrivio.pp.logo;

import android.text.TextUtils;

import com.belrivio.pp.channels.ChannelFilter;
import com.belrivio.pp.util.FileDownloader;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Finds logos for channel names: the logos assigned in logosCustoms.xml of the files dir
 * (&lt;logos&gt;&lt;logo name="News One" url="http://..."/&gt;&lt;/logos&gt;) and the supposed logos, files in the
 * logos dir named after the channel (e.g. news_one.png).
 */
public class LogoResolver
{
    /**
     * Logo URL for the channel name, or null.
     */
    public static String findLogoUrl(String name)
    {
        // logosCustoms.xml is read again on every call.
        HashMap<String, String> logo = ChannelFilter.readCustoms("logosCustoms.xml", "logo").get(name);

        return logo == null ? null : logo.get("url");
    }

    /**
     * Assigns the logo (a URL, or a file of the logos dir) to the channel name in logosCustoms.xml.
     */
    public static void saveLogo(String name, String url)
    {
        ChannelFilter.saveCustoms("logosCustoms.xml", "logos", new String[] { "logo" }, "logo", name, "url", url);
    }

    /**
     * File name of the supposed logo of a channel name, e.g. "News One" gives news_one.png; empty
     * for an empty name.
     */
    static String getSupposedName(String name)
    {
        // Locale.US keeps lowercasing the same on every device locale. Each run of non-letter,
        // non-digit characters becomes one underscore: " News One! " gives news_one_.png.
        return TextUtils.isEmpty(name) ? "" : name.trim().toLowerCase(Locale.US).replaceAll("[^\\p{L}\\p{N}]+", "_") + ".png";
    }

    /**
     * Supposed logo file name for the channel name when that file is in the logos dir; empty when
     * there is none.
     */
    public static String findSupposedLogo(String name)
    {
        String dir = FileDownloader.getLogosDir(), file = getSupposedName(name);

        // This returns "" rather than null, so callers can test the length.
        return dir != null && file.length() > 0 && new File(dir, file).isFile() ? file : "";
    }
}
