package com.belrivio.pp.channels;

import android.util.Xml;

import com.belrivio.pp.MainActivity;

import org.xmlpull.v1.XmlPullParser;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Applies the user's channel customisations of channelsCustoms.xml in the files dir: favourites,
 * locks, hidden groups and EPG shifts, e.g.
 * <pre>
 * &lt;customs&gt;
 *   &lt;channel name="News One" favorite="true" locked="true" shift="2"/&gt;
 *   &lt;group name="Sport" hidden="true" locked="true"/&gt;
 * &lt;/customs&gt;
 * </pre>
 */
public class ChannelFilter
{
    private static final String CUSTOMS_FILE = "channelsCustoms.xml";

    /**
     * Keyed by file path and tag; each value holds the last-modified time, the length and the
     * parsed map.
     */
    private static final HashMap<String, Object[]> cache = new HashMap<String, Object[]>();

    /**
     * The elements named tag of a customisation file in the files dir, by their name attribute,
     * each as its attributes. The file is read again only when it changed.
     */
    public static synchronized HashMap<String, HashMap<String, String>> readCustoms(String fileName, String tag)
    {
        File file = new File(MainActivity.appContext.getFilesDir(), fileName);
        String key = file.getAbsolutePath() + "/" + tag;
        Object[] cached = cache.get(key);

        // Reused while both time and length agree. The cached map itself is returned, so changes
        // made by callers change the cache.
        if (cached != null && (Long) cached[0] == file.lastModified() && (Long) cached[1] == file.length())
            return (HashMap<String, HashMap<String, String>>) cached[2];

        HashMap<String, HashMap<String, String>> entries = new HashMap<String, HashMap<String, String>>();

        // A missing or unreadable file gives an empty map, which is cached as well.
        try (InputStream in = new FileInputStream(file))
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);

            int event;

            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT)
            {
                if (event != XmlPullParser.START_TAG || !tag.equals(parser.getName()))
                    continue;

                HashMap<String, String> attributes = new HashMap<String, String>();

                for (int i = 0; i < parser.getAttributeCount(); i++)
                    attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));

                // An element without a name goes under the null key; a repeated name keeps the
                // last element.
                entries.put(attributes.get("name"), attributes);
            }
        }
        catch (Exception e)
        {
            // A missing or broken file has no customisations.
        }

        // A missing file is stamped with time and length 0, so it is parsed again once it appears.
        cache.put(key, new Object[] { file.lastModified(), file.length(), entries });

        return entries;
    }

    /**
     * Sets the attributes (name, value pairs; a null value removes one) of the element named name
     * in a customisation file and writes the file again with its other elements: root is the
     * file's root tag, tags are all its element tags.
     */
    public static synchronized void saveCustoms(String fileName, String root, String[] tags, String tag, String name, String... attributes)
    {
        // This is the cached map, so the change below is made in the cache too.
        HashMap<String, HashMap<String, String>> elements = readCustoms(fileName, tag);
        HashMap<String, String> element = elements.get(name);

        if (element == null)
        {
            element = new HashMap<String, String>();
            element.put("name", name);
            elements.put(name, element);
        }

        // attributes alternate name and value, e.g. "favorite", "true", "shift", null.
        for (int i = 0; i < attributes.length; i += 2)
        {
            if (attributes[i + 1] == null)
                element.remove(attributes[i]);
            else
                element.put(attributes[i], attributes[i + 1]);
        }

        // Every tag is read before the file is opened for writing.
        ArrayList<HashMap<String, HashMap<String, String>>> all = new ArrayList<HashMap<String, HashMap<String, String>>>();

        // Opening the output stream empties the file, so reading after that would lose the other
        // elements.
        for (String t : tags)
            all.add(readCustoms(fileName, t));

        // The cached maps were changed in place, so they hold what is written.
        try (OutputStream out = new FileOutputStream(new File(MainActivity.appContext.getFilesDir(), fileName)))
        {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, root);

            for (int i = 0; i < tags.length; i++)
            {
                for (HashMap<String, String> e : all.get(i).values())
                {
                    serializer.startTag(null, tags[i]);

                    // Attributes come out in HashMap order, which may differ between saves.
                    for (Map.Entry<String, String> a : e.entrySet())
                        serializer.attribute(null, a.getKey(), a.getValue());

                    serializer.endTag(null, tags[i]);
                }
            }

            serializer.endTag(null, root);
            serializer.endDocument();
        }
        catch (Exception e)
        {
            // Not written: the change lasts until the next start.
        }
    }

    /**
     * Sets the attributes of a channel (tag "channel") or group (tag "group") in channelsCustoms.xml.
     */
    public static void save(String tag, String name, String... attributes)
    {
        saveCustoms(CUSTOMS_FILE, "customs", new String[] { "channel", "group" }, tag, name, attributes);
    }

    private static boolean isSet(HashMap<String, String> entry, String attribute)
    {
        // Only the exact text "true" sets a flag.
        return entry != null && "true".equals(entry.get(attribute));
    }

    private static HashMap<String, String> getGroup(String group)
    {
        // A channel without a group has no group settings.
        return group == null ? null : readCustoms(CUSTOMS_FILE, "group").get(group);
    }

    /**
     * Filters the list in place: channels of hidden groups and of unchecked playlists are removed,
     * the others get their favourite and lock flags and EPG shift. managementMode keeps hidden
     * groups so they can be managed; afterLoad is true for a freshly loaded playlist.
     */
    public static void apply(ArrayList<Channel> list, boolean managementMode, boolean afterLoad)
    {
        HashMap<String, HashMap<String, String>> channels = readCustoms(CUSTOMS_FILE, "channel");

        // Backwards, so a removal does not shift channels still to check.
        for (int i = list.size() - 1; i >= 0; i--)
        {
            Channel ch = list.get(i);
            HashMap<String, String> channel = channels.get(ch.name);

            // A channel moved into another group in groups management mode.
            if (channel != null && channel.get("group") != null)
                ch.groupTitle = channel.get("group");

            // Looked up after the move, so the new group's hidden and locked settings apply.
            HashMap<String, String> group = getGroup(ch.groupTitle);

            // Channels of the playlists left out in "select playlists" go too.
            if (isSet(group, "hidden") && !managementMode || ch.playlist != null && !ch.playlist.checked)
            {
                // Reached for a hidden group outside management mode, or for any channel of an
                // unchecked playlist, since && binds before ||.
                list.remove(i);

                continue;
            }

            // Set rather than only raised, so a removed customisation clears the flag on the next
            // pass.
            ch.favorite = isSet(channel, "favorite");
            ch.locked = isSet(channel, "locked") || isSet(group, "locked");
            // With no user shift the current tvgShift is kept.
            ch.tvgShift = getEpgShift(ch);
        }
    }

    /**
     * EPG shift of the channel in hours: the user's shift, else the playlist's.
     */
    public static int getEpgShift(Channel channel)
    {
        HashMap<String, String> entry = readCustoms(CUSTOMS_FILE, "channel").get(channel.name);

        // A non-integer shift such as "1.5" throws NumberFormatException.
        return entry != null && entry.get("shift") != null ? Integer.parseInt(entry.get("shift")) : channel.tvgShift;
    }

    /**
     * False when the group of the channel (or the group itself) is hidden.
     */
    public static boolean isGroupVisible(Channel channel)
    {
        // A group looks up its own name; a channel looks up its group title.
        return !isSet(getGroup(channel.isGroup ? channel.name : channel.groupTitle), "hidden");
    }
}
