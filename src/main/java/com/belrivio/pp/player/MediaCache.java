/*
 * Keeps a per-URL record of playback state (resume position, catch-up bounds, watched ratio,
 * picture options, decoder and indices) in a static map. load() fills that map from an XML file on
 * first access, and flush() writes it back whole. Every public method is synchronized on the class
 * and reaches the map through load(), so the file is read at most once per process. Callers change
 * a CacheEntry in memory and must call flush() or trim() to persist it; trim() caps the map by the
 * updated timestamp before saving.
 */
package com.belrivio.pp.player;

import android.util.Log;
import android.util.Xml;

import com.belrivio.pp.MainActivity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * What is remembered per played URL (resume position, video options, decoder). Kept in memory and
 * persisted in playedURLs.xml in the files dir, which is loaded on first use.
 */
public class MediaCache {
    private static final String TAG = "MediaCache";
    private static final String FILE_NAME = "playedURLs.xml";
    /** trim() keeps this many of the most recently updated entries. */
    private static final int MAX_ENTRIES = 500;

    /**
     * Null until the first load(); after that it is the single live map, and get() hands out its
     * own CacheEntry instances rather than copies.
     */
    private static HashMap<String, CacheEntry> entries = null;

    /**
     * The field defaults match the defaults load() uses for absent or unparsable attributes, so a
     * fresh entry and a reloaded one with missing fields read the same.
     */
    public static class CacheEntry {
        /** Resume position in ms, -1 none. */
        public long position = -1;
        /** Absolute catch-up resume point and end, 0 none. */
        public long resumeStart = 0;
        public long resumeEnd = 0;
        /** Watched part, 0..1, -1 none. */
        public float ratio = -1f;
        public String deinterlace = null;
        public String aspect = null;
        public String zoom = null;
        public String decoder = null;
        public int channelIndex = -1;
        public int delayLevel = 0;
        public int sourceIndex = -1;
        public int hits = 0;
        /** Time of the last change, ms. */
        public long updated = 0;
    }

    /**
     * Null while appContext is unset; load() then yields an empty map, and flush() writes nothing.
     */
    private static File getFile() {
        if (MainActivity.appContext == null)
            return null;
        return new File(MainActivity.appContext.getFilesDir(), FILE_NAME);
    }

    private static synchronized HashMap<String, CacheEntry> load() {
        if (entries != null)
            return entries;
        // The map is assigned before any reading, so a missing or failing file still leaves a
        // cached map and the file is not read again. A first call made while appContext is null
        // therefore never picks up the saved entries.
        entries = new HashMap<String, CacheEntry>();
        File file = getFile();
        if (file == null || !file.exists())
            return entries;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                // Only url start tags that carry a key attribute become entries; the enclosing
                // urls tag is skipped, and a repeated key keeps the last one read.
                if (type != XmlPullParser.START_TAG || !"url".equals(parser.getName()))
                    continue;
                String key = parser.getAttributeValue(null, "key");
                if (key == null)
                    continue;
                CacheEntry e = new CacheEntry();
                e.position = readLong(parser, "position", -1);
                e.resumeStart = readLong(parser, "resumeStart", 0);
                e.resumeEnd = readLong(parser, "resumeEnd", 0);
                e.ratio = (float) readDouble(parser, "ratio", -1);
                // Attribute names differ from field names: deinterlace is stored as "aspect",
                // aspect as "scale" and zoom as "deinterlace". flush() writes the same mapping, so
                // the two must change together or saved options land in the wrong fields.
                e.deinterlace = parser.getAttributeValue(null, "aspect");
                e.aspect = parser.getAttributeValue(null, "scale");
                e.zoom = parser.getAttributeValue(null, "deinterlace");
                e.decoder = parser.getAttributeValue(null, "decoder");
                e.channelIndex = (int) readLong(parser, "channelIndex", -1);
                e.delayLevel = (int) readLong(parser, "delayLevel", 0);
                e.sourceIndex = (int) readLong(parser, "sourceIndex", -1);
                e.hits = (int) readLong(parser, "hits", 0);
                e.updated = readLong(parser, "updated", 0);
                entries.put(key, e);
            }
        } catch (Exception e) {
            // A parse error stops reading but keeps every entry already put.
            Log.e(TAG, "Exception", e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception ignored) {
            }
        }
        return entries;
    }

    private static long readLong(XmlPullParser parser, String name, long def) {
        try {
            // A missing attribute yields null, which parseLong rejects like any malformed text, so
            // both fall back to def; "12.5" also gives def.
            return Long.parseLong(parser.getAttributeValue(null, name));
        } catch (Exception e) {
            return def;
        }
    }

    private static double readDouble(XmlPullParser parser, String name, double def) {
        try {
            // ratio is written with Float.toString, read here as a double and narrowed back to
            // float by the caller.
            return Double.parseDouble(parser.getAttributeValue(null, name));
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Null for a null key or an unknown URL.
     */
    public static synchronized CacheEntry get(String url) {
        if (url == null)
            return null;
        return load().get(url);
    }

    public static synchronized void put(String url, CacheEntry entry) {
        if (url == null || entry == null)
            return;
        load().put(url, entry);
    }

    /**
     * Writes all entries to playedURLs.xml.
     */
    public static synchronized void flush() {
        File file = getFile();
        if (file == null)
            return;
        FileOutputStream out = null;
        try {
            // Opening the stream replaces the file's previous content, so the whole document is
            // rebuilt on every flush.
            out = new FileOutputStream(file);
            XmlSerializer s = Xml.newSerializer();
            s.setOutput(out, "UTF-8");
            s.startDocument("UTF-8", true);
            s.startTag(null, "urls");
            // Going through load() means a flush before any get or put first reads the saved
            // entries, so they are written back rather than lost.
            for (Map.Entry<String, CacheEntry> item : load().entrySet()) {
                CacheEntry e = item.getValue();
                s.startTag(null, "url");
                s.attribute(null, "key", item.getKey());
                s.attribute(null, "position", Long.toString(e.position));
                s.attribute(null, "resumeStart", Long.toString(e.resumeStart));
                s.attribute(null, "resumeEnd", Long.toString(e.resumeEnd));
                s.attribute(null, "ratio", Float.toString(e.ratio));
                // Null strings are left out rather than written, and load() reads an absent
                // attribute back as null.
                if (e.deinterlace != null)
                    s.attribute(null, "aspect", e.deinterlace);
                if (e.aspect != null)
                    s.attribute(null, "scale", e.aspect);
                if (e.zoom != null)
                    s.attribute(null, "deinterlace", e.zoom);
                if (e.decoder != null)
                    s.attribute(null, "decoder", e.decoder);
                s.attribute(null, "channelIndex", Integer.toString(e.channelIndex));
                s.attribute(null, "delayLevel", Integer.toString(e.delayLevel));
                s.attribute(null, "sourceIndex", Integer.toString(e.sourceIndex));
                s.attribute(null, "hits", Integer.toString(e.hits));
                s.attribute(null, "updated", Long.toString(e.updated));
                s.endTag(null, "url");
            }
            s.endTag(null, "urls");
            s.endDocument();
            s.flush();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Saved resume position in ms, -1 when there is none.
     */
    public static synchronized long getPosition(String url) {
        CacheEntry e = get(url);
        return e == null ? -1 : e.position;
    }

    /**
     * The saved catch-up resume point and end {resumeStart, resumeEnd}, or null when the URL is
     * unknown.
     */
    public static synchronized long[] getBookmarks(String url) {
        CacheEntry e = get(url);
        if (e == null)
            return null;
        // An entry with no catch-up data yields {0, 0}; null only means the URL is unknown.
        return new long[] { e.resumeStart, e.resumeEnd };
    }

    /**
     * Watched part of a file, 0..1; -1 when nothing is stored.
     */
    public static synchronized float getProgress(String path) {
        CacheEntry e = get(path);
        return e == null ? -1f : e.ratio;
    }

    /**
     * Keeps only the MAX_ENTRIES most recently updated entries, and saves when it dropped any.
     */
    public static synchronized void trim() {
        HashMap<String, CacheEntry> map = load();
        // At or below MAX_ENTRIES nothing is sorted and nothing is saved, so callers that changed
        // entries still need flush() themselves.
        if (map.size() <= MAX_ENTRIES)
            return;
        ArrayList<Map.Entry<String, CacheEntry>> list = new ArrayList<Map.Entry<String, CacheEntry>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, CacheEntry>>() {
            @Override
            public int compare(Map.Entry<String, CacheEntry> a, Map.Entry<String, CacheEntry> b) {
                // Sorts newest first (b compared before a). With 503 entries, indices 500 to 502,
                // the three oldest, are removed; among equal updated values, which ones survive
                // follows the HashMap's iteration order.
                return Long.compare(b.getValue().updated, a.getValue().updated);
            }
        });
        for (int i = MAX_ENTRIES; i < list.size(); i++)
            map.remove(list.get(i).getKey());
        flush();
    }
}
