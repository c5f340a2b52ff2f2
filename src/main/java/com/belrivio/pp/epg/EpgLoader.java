package com.belrivio.pp.epg;

import android.util.Log;
import android.util.Xml;

import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.database.EpgDatabase;
import com.belrivio.pp.util.FileDownloader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Reads XMLTV and JTV data of a source into epg.db.
 */
public class EpgLoader
{
    private static final String LOG_TAG = EpgLoader.class.getSimpleName();

    /**
     * Past programmes that the new data no longer holds are kept this long (ms), for catch-up.
     */
    private static final long KEEP_PAST = 7L * 24 * 60 * 60 * 1000;

    private PlaylistUpdater updater = null;

    private EpgSource source = null;

    /**
     * epg_channel rows of the source by tvg id, for the data being read.
     */
    private HashMap<String, Long> channels = null;

    private int count = 0;

    /**
     * Time range of the programmes read (ms).
     */
    private long first = 0, last = 0;

    private SimpleDateFormat timeFormat = null;

    public EpgLoader(PlaylistUpdater updater)
    {
        this.updater = updater;
    }

    /**
     * Reads the source's XMLTV file, gzipped or not.
     */
    public void load(EpgSource source)
    {
        // Null means the download failed; nothing is started, so the stored data stays.
        File file = fetch(source);

        if (file == null)
            return;

        begin(source);

        // The raw file is passed, because readXmltv detects gzip itself.
        try (InputStream in = new FileInputStream(file))
        {
            readXmltv(in);
        }
        catch (Exception e)
        {
            // After an error, end() still closes the transaction, and programmes read before the
            // error count.
            Log.e(LOG_TAG, "EPG " + source.key + ": " + e);
        }

        end();
    }

    /**
     * The source's copy in the downloads folder, named by its key: downloaded from its URL (or
     * copied from its local path); the source of update conditions (no URL) has the copy that
     * UpdateConditions.downloadEpg made. Null when the download fails.
     */
    File fetch(EpgSource source)
    {
        String path = FileDownloader.getLocalPath(source.key);

        // Without a URL nothing is downloaded, and the path is returned as it is.
        if (source.url != null && !FileDownloader.downloadFile(path, source.url, 15000, 60000, updater))
            return null;

        return new File(path);
    }

    /**
     * Starts reading the source's data: its stored data is marked deleted until end() decides.
     */
    void begin(EpgSource source)
    {
        this.source = source;
        channels = new HashMap<String, Long>();
        count = 0;
        // first starts at MAX_VALUE and last at 0, so the first programme sets both through min
        // and max.
        first = Long.MAX_VALUE;
        last = 0;

        // The transaction opened here is ended only in end(), so each begin must be followed by
        // end.
        PlaylistUpdater.epgStore.database.beginTransaction();
        PlaylistUpdater.epgStore.removeSourceData(source.id, false);
    }

    /**
     * With programmes read, channels missing from the new data go, old programmes older than
     * KEEP_PAST or within the new data's time range go, and the other old ones come back. With
     * none read, the old data comes back as it was.
     */
    void end()
    {
        EpgDatabase store = PlaylistUpdater.epgStore;

        // No programmes read (empty or unreadable data) keeps the old channels instead of wiping
        // the source.
        if (count > 0)
        {
            store.deleteChannels(source.id);
            store.deleteOldProgrammes(source.id, System.currentTimeMillis() - KEEP_PAST, first, last);
            // Only a load with programmes counts as a download, so an empty one is tried again on
            // the next pass.
            ChannelDownloadChecker.setDownloaded(source);
        }
        else
            store.restoreChannels(source.id);

        store.restoreProgrammes(source.id);
        // Both paths are committed, including the one that restores the old data.
        store.database.setTransactionSuccessful();
        store.database.endTransaction();
        store.closeStatements();
        store.closeProgrammeStmt();

        Log.i(LOG_TAG, "EPG " + source.key + ": " + count + " programmes");
    }

    /**
     * The epg_channel row of the tvg id, revived or added on first use.
     */
    private long channelRow(String tvgId, String tvgName)
    {
        // Rows are keyed by tvg id within this load; a null id is a key of its own.
        Long row = channels.get(tvgId);

        if (row == null)
        {
            CatchupSettings ch = new CatchupSettings();
            ch.tvgId = tvgId;
            ch.tvgName = tvgName;
            // The first name seen is stored. A programme read before its channel element registers
            // the channel with a null name.
            row = PlaylistUpdater.epgStore.reviveChannel(source.id, ch);
            channels.put(tvgId, row);
        }

        return row;
    }

    /**
     * Stores the programme as given; the source's shift applies when programmes are matched
     * (as EpgDatabase.isSourceFresh expects).
     */
    private void addProgramme(long row, EpgEntry p)
    {
        PlaylistUpdater.epgStore.insertProgramme(row, source.id, p);
        count++;
        // A start of 0 pulls first down to 0; a stop of 0 never lowers last.
        first = Math.min(first, p.start);
        last = Math.max(last, p.stop);
    }

    /**
     * XMLTV time "yyyyMMddHHmmss +HHMM" (no offset: UTC) in ms, 0 when unreadable.
     */
    private long parseTime(String s)
    {
        if (s == null)
            return 0;

        if (timeFormat == null)
        {
            // Z reads numeric offsets such as "+0200".
            timeFormat = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        try
        {
            // More than 14 characters after trim is taken to include an offset; 14 digits alone
            // get " +0000" appended.
            return timeFormat.parse(s.trim().length() > 14 ? s : s.trim() + " +0000").getTime();
        }
        catch (ParseException e)
        {
            return 0;
        }
    }

    /**
     * Reads XMLTV channels and programmes; gzipped data is recognised by its first bytes.
     */
    void readXmltv(InputStream in) throws IOException, XmlPullParserException
    {
        in = new BufferedInputStream(in);
        // mark(2) lets the two peeked bytes be read again; 0x1f 0x8b are the gzip magic bytes.
        in.mark(2);
        // && skips the second read when the first byte differs; reset rewinds either way.
        boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
        in.reset();

        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(gzip ? new GZIPInputStream(in) : in, null);

        CatchupSettings channel = null;
        EpgEntry p = null;

        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
        {
            // getName is null for text events; the constant-first equals calls handle that.
            String tag = parser.getName();

            if (type == XmlPullParser.END_TAG)
            {
                // The channel is stored at its end tag, when its display-name is known.
                if (channel != null && "channel".equals(tag))
                {
                    channelRow(channel.tvgId, channel.tvgName);
                    channel = null;
                }
                else if (p != null && "programme".equals(tag))
                {
                    // A programme whose channel element was never read still gets a channel row,
                    // without a name.
                    addProgramme(channelRow(p.channelId, null), p);
                    p = null;
                }
            }
            else if (type == XmlPullParser.START_TAG)
            {
                if ("channel".equals(tag))
                {
                    channel = new CatchupSettings();
                    channel.tvgId = parser.getAttributeValue(null, "id");
                }
                else if (channel != null && channel.tvgName == null && "display-name".equals(tag))
                    channel.tvgName = parser.nextText();

                else if ("programme".equals(tag))
                {
                    p = new EpgEntry();
                    p.channelId = parser.getAttributeValue(null, "channel");
                    p.start = parseTime(parser.getAttributeValue(null, "start"));
                    p.stop = parseTime(parser.getAttributeValue(null, "stop"));
                }
                else if (p != null && p.title == null && "title".equals(tag))
                    p.title = parser.nextText();

                else if (p != null && p.category == null && "category".equals(tag))
                    p.category = parser.nextText();

                else if (p != null && p.description == null && "desc".equals(tag))
                    p.description = parser.nextText();
            }
        }
    }

    /**
     * Reads a JTV pair of the channel called name. ndx: a 2-byte count, then 12-byte records (2
     * zero bytes, the start as a Windows FILETIME, the offset of the title in pdt); pdt: at each
     * offset a 2-byte length and the title in cp1251. A programme ends where the next one starts.
     */
    void readJtv(String name, byte[] ndx, byte[] pdt)
    {
        ByteBuffer index = ByteBuffer.wrap(ndx).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer data = ByteBuffer.wrap(pdt).order(ByteOrder.LITTLE_ENDIAN);
        // The count is unsigned 16-bit, at most 65,535.
        int n = index.getShort(0) & 0xffff;
        ArrayList<EpgEntry> list = new ArrayList<EpgEntry>(n);

        for (int i = 0; i < n; i++)
        {
            // Dividing by 10,000 turns 100 ns units into ms; 11,644,473,600,000 ms lie between
            // 1601 and 1970.
            EpgEntry p = new EpgEntry();
            // FILETIME counts 100 ns units from 1601-01-01.
            p.start = index.getLong(2 + i * 12 + 2) / 10000 - 11644473600000L;
            // Record i starts at 2 + i * 12; its title offset sits 10 bytes in, e.g. byte 24 for
            // record 1.
            int offset = index.getShort(2 + i * 12 + 10) & 0xffff;
            // The title starts after its 2-byte length prefix.
            p.title = new String(pdt, offset + 2, data.getShort(offset) & 0xffff, Charset.forName("windows-1251"));
            p.channelId = name;
            list.add(p);
        }

        // Sorted because each stop is taken from the next start.
        Collections.sort(list, new Comparator<EpgEntry>()
        {
            @Override
            public int compare(EpgEntry a, EpgEntry b)
            {
                return Long.compare(a.start, b.start);
            }
        });

        // The file name serves as both the tvg id and the name.
        long row = channelRow(name, name);

        for (int i = 0; i < n; i++)
        {
            EpgEntry p = list.get(i);

            // The last programme keeps stop 0 (unknown).
            if (i + 1 < n)
                p.stop = list.get(i + 1).start;

            addProgramme(row, p);
        }
    }
}
