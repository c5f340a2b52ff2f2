package com.belrivio.pp.util;

import android.content.Context;
import android.text.TextUtils;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File helpers: downloads, the logos dir, zip archives.
 */
public class FileDownloader
{
    /**
     * The logos dir of the settings (pref_key_logos_dir), or null when none is set.
     */
    public static String getLogosDir()
    {
        String dir = MainActivity.prefs.getString("pref_key_logos_dir", null);

        return TextUtils.isEmpty(dir) ? null : dir;
    }

    /**
     * True for a path on the device: not empty and not a URL (file:// counts as local).
     */
    public static boolean isLocalPath(String path)
    {
        if (TextUtils.isEmpty(path))
            return false;

        return path.startsWith("file://") || !path.contains("://");
    }

    /**
     * Deletes downloaded files older than the given number of days.
     */
    public static void deleteOldFiles(Context context, int days)
    {
        // gap: [updater]
    }

    public static boolean isNetworkAvailable(Context context)
    {
        // gap: [updater]
        return false;
    }

    /**
     * Downloads url to localPath with the given timeouts in ms. Returns true on success.
     */
    public static boolean downloadFile(String localPath, String url, int connectTimeout, int readTimeout, int flags)
    {
        // gap: [updater]
        return false;
    }

    /**
     * Reports progress in percent to the updater's splash; done is true for the last report.
     */
    public static void updateProgress(float percent, boolean done, PlaylistUpdater updater)
    {
        // gap: [updater]
    }

    /**
     * Packs the files into zipPath, each under its own name. Returns true on success.
     */
    public static boolean zipFiles(ArrayList<String> paths, String zipPath)
    {
        byte[] buffer = new byte[8192];

        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath))))
        {
            for (String path : paths)
            {
                File file = new File(path);

                try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
                {
                    out.putNextEntry(new ZipEntry(file.getName()));

                    int count;

                    while ((count = in.read(buffer)) > 0)
                        out.write(buffer, 0, count);

                    out.closeEntry();
                }
            }

            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Extracts the entries whose names are in acceptedNames into dir; other entries are skipped.
     * Returns true on success.
     */
    public static boolean unzipFiles(String zipPath, String dir, Set<String> acceptedNames)
    {
        byte[] buffer = new byte[8192];

        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath))))
        {
            ZipEntry entry;

            while ((entry = in.getNextEntry()) != null)
            {
                if (entry.isDirectory() || !acceptedNames.contains(entry.getName()))
                    continue;

                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(dir, entry.getName()))))
                {
                    int count;

                    while ((count = in.read(buffer)) > 0)
                        out.write(buffer, 0, count);
                }
            }

            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
