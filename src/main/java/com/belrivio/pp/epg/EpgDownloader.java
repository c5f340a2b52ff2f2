package com.belrivio.pp.epg;

import android.util.Log;

import com.belrivio.pp.PlaylistUpdater;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads zipped EPG sources (type 2) and loads what they hold.
 */
public class EpgDownloader
{
    /**
     * Loads every XMLTV file (.xml, .xml.gz) and every JTV pair (.ndx with its .pdt) of the zip.
     */
    public static void downloadZip(EpgSource source, PlaylistUpdater updater)
    {
        EpgLoader loader = new EpgLoader(updater);
        // Null when the download fails; begin is never reached, so the stored data stays as it
        // was.
        File file = loader.fetch(source);

        if (file == null)
            return;

        loader.begin(source);

        // Names without the UTF-8 flag are in the OEM code page of the zip tools that JTV comes from.
        try (ZipFile zip = new ZipFile(file, Charset.forName("IBM866")))
        {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); )
            {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName(), lower = name.toLowerCase(Locale.US);

                if (lower.endsWith(".ndx"))
                {
                    // base keeps the dot: "news.ndx" gives "news.", and "news.NDX" looks for
                    // "news.PDT".
                    String base = name.substring(0, name.length() - 3);
                    ZipEntry pdt = zip.getEntry(base + (name.endsWith("ndx") ? "pdt" : "PDT"));

                    if (pdt != null)
                        loader.readJtv(new File(base.substring(0, base.length() - 1)).getName(), read(zip, entry), read(zip, pdt));
                }
                else if (lower.contains(".xml"))
                {
                    try (InputStream in = zip.getInputStream(entry))
                    {
                        loader.readXmltv(in);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An error stops the loop, but end() still runs and keeps what was read before it.
            Log.e(EpgDownloader.class.getSimpleName(), "EPG " + source.key + ": " + e);
        }

        loader.end();
    }

    private static byte[] read(ZipFile zip, ZipEntry entry) throws IOException
    {
        // getSize is the uncompressed size, and readFully fills exactly that many bytes.
        byte[] data = new byte[(int) entry.getSize()];

        try (DataInputStream in = new DataInputStream(zip.getInputStream(entry)))
        {
            in.readFully(data);
        }

        return data;
    }
}
