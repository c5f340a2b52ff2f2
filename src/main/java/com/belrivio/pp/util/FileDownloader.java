package com.belrivio.pp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
     * Shared by all calls. -1 lets the next report through whatever its value.
     */
    private static int lastPercent = -1;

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
     * Local path of the downloaded copy named key, in the downloads folder of the files dir.
     */
    public static String getLocalPath(String key)
    {
        return new File(getDownloadsDir(MainActivity.appContext), key).getAbsolutePath();
    }

    private static File getDownloadsDir(Context context)
    {
        File dir = new File(context.getFilesDir(), "downloads");
        // The result is ignored; a folder that already exists is kept.
        dir.mkdirs();

        return dir;
    }

    /**
     * The lines of a text file that are not blank, trimmed; empty when the file cannot be read.
     */
    public static ArrayList<String> readLines(File file)
    {
        ArrayList<String> lines = new ArrayList<String>();

        try
        {
            // The whole file is read at once. Bytes that are not valid UTF-8 throw, so the result
            // is then empty.
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            {
                if (line.trim().length() > 0)
                    lines.add(line.trim());
            }
        }
        catch (IOException e)
        {
            // No file: no lines.
        }

        return lines;
    }

    /**
     * Deletes downloaded files older than the given number of days.
     */
    public static void deleteOldFiles(Context context, int days)
    {
        File[] files = getDownloadsDir(context).listFiles();

        if (files == null)
            return;

        // 24L keeps the product a long; in int it would overflow from 25 days up. E.g. 7 days is
        // 604,800,000 ms.
        long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;

        for (File file : files)
        {
            if (file.lastModified() < limit)
                file.delete();
        }
    }

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    /**
     * Downloads url to localPath with the given timeouts in ms. Returns true on success. The
     * flags (UpdateChecker passes 0) are not used.
     */
    public static boolean downloadFile(String localPath, String url, int connectTimeout, int readTimeout, int flags)
    {
        // The flags are dropped and no progress is reported.
        return downloadFile(localPath, url, connectTimeout, readTimeout, null);
    }

    /**
     * Downloads url, or copies a local path, to localPath with the given timeouts in ms, sending
     * the user agent of the settings (pref_key_user_agent). The file is replaced only on success;
     * progress goes to the updater's splash when updater is not null.
     */
    public static boolean downloadFile(String localPath, String url, int connectTimeout, int readTimeout, PlaylistUpdater updater)
    {
        // The data goes to a ".part" file, so localPath keeps its old content until the rename.
        File part = new File(localPath + ".part");
        HttpURLConnection connection = null;

        try
        {
            InputStream in;
            long length;

            if (isLocalPath(url))
            {
                File source = new File(url.startsWith("file://") ? url.substring(7) : url);
                in = new FileInputStream(source);
                length = source.length();
            }
            else
            {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);

                String userAgent = MainActivity.prefs.getString("pref_key_user_agent", null);

                if (!TextUtils.isEmpty(userAgent))
                    connection.setRequestProperty("User-Agent", userAgent);

                // Returns before the ".part" file is made; finally still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return false;

                in = connection.getInputStream();
                // -1 when the server gives no length. Then only the final 100 is reported.
                length = connection.getContentLength();
            }

            byte[] buffer = new byte[8192];
            long done = 0;

            try (InputStream input = new BufferedInputStream(in); OutputStream out = new BufferedOutputStream(new FileOutputStream(part)))
            {
                int count;

                while ((count = input.read(buffer)) > 0)
                {
                    out.write(buffer, 0, count);
                    done += count;

                    // E.g. 512000 of 1024000 bytes gives 50.
                    if (length > 0)
                        report(done * 100f / length, false, true, updater);
                }
            }

            report(100f, true, true, updater);

            // A failed rename gives false.
            return part.renameTo(new File(localPath));
        }
        catch (IOException e)
        {
            // A partial download is removed on any I/O failure, including a copy from a local
            // path.
            part.delete();

            return false;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Reports progress in percent to the updater's splash; done is true for the last report.
     */
    public static void updateProgress(float percent, boolean done, PlaylistUpdater updater)
    {
        report(percent, done, false, updater);
    }

    /**
     * Posts only whole-percent changes and the last report, so that long loops do not flood the
     * main thread.
     */
    private static void report(float percent, boolean done, boolean isDownload, PlaylistUpdater updater)
    {
        // Fractions of the same whole percent are dropped: after 41.2, a report of 41.9 is
        // skipped.
        if (updater == null || (!done && (int) percent == lastPercent))
            return;

        // Reset after the last report, so the next run's first report goes through.
        lastPercent = done ? -1 : (int) percent;
        updater.setProgress(percent, isDownload);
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
                    // Entries carry the bare file name. Two paths with the same name give a
                    // duplicate entry, a ZipException, and so false.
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
            // The zip is left as far as it was written; a missing file gives false too.
            return false;
        }
    }

    /**
     * Extracts the entries whose names are in acceptedNames into dir; other entries are skipped.
     * Returns false when no entry could be read, as for a file that is not a zip.
     */
    public static boolean unzipFiles(String zipPath, String dir, Set<String> acceptedNames)
    {
        byte[] buffer = new byte[8192];

        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath))))
        {
            ZipEntry entry;
            boolean read = false;

            while ((entry = in.getNextEntry()) != null)
            {
                // Set before the filter, so a zip whose entries are all skipped still returns
                // true.
                read = true;
                // Names must match exactly, including any folder part of the entry name.
                if (entry.isDirectory() || !acceptedNames.contains(entry.getName()))
                    continue;

                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(dir, entry.getName()))))
                {
                    int count;

                    // read stops at the end of the current entry, not of the whole zip.
                    while ((count = in.read(buffer)) > 0)
                        out.write(buffer, 0, count);
                }
            }

            return read;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
