package com.belrivio.pp.channels;

import android.util.Xml;

import com.belrivio.pp.MainActivity;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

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

        if (cached != null && (Long) cached[0] == file.lastModified() && (Long) cached[1] == file.length())
            return (HashMap<String, HashMap<String, String>>) cached[2];

        HashMap<String, HashMap<String, String>> entries = new HashMap<String, HashMap<String, String>>();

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

                entries.put(attributes.get("name"), attributes);
            }
        }
        catch (Exception e)
        {
            // A missing or broken file has no customisations.
        }

        cache.put(key, new Object[] { file.lastModified(), file.length(), entries });

        return entries;
    }

    private static boolean isSet(HashMap<String, String> entry, String attribute)
    {
        return entry != null && "true".equals(entry.get(attribute));
    }

    private static HashMap<String, String> getGroup(String group)
    {
        return group == null ? null : readCustoms(CUSTOMS_FILE, "group").get(group);
    }

    /**
     * Filters the list in place: channels of hidden groups are removed, the others get their
     * favourite and lock flags and EPG shift. managementMode keeps hidden groups so they can be
     * managed; afterLoad is true for a freshly loaded playlist.
     */
    public static void apply(ArrayList<Channel> list, boolean managementMode, boolean afterLoad)
    {
        HashMap<String, HashMap<String, String>> channels = readCustoms(CUSTOMS_FILE, "channel");

        for (int i = list.size() - 1; i >= 0; i--)
        {
            Channel ch = list.get(i);
            HashMap<String, String> channel = channels.get(ch.name), group = getGroup(ch.groupTitle);

            if (isSet(group, "hidden") && !managementMode)
            {
                list.remove(i);

                continue;
            }

            ch.favorite = isSet(channel, "favorite");
            ch.locked = isSet(channel, "locked") || isSet(group, "locked");
            ch.tvgShift = getEpgShift(ch);
        }
    }

    /**
     * EPG shift of the channel in hours: the user's shift, else the playlist's.
     */
    public static int getEpgShift(Channel channel)
    {
        HashMap<String, String> entry = readCustoms(CUSTOMS_FILE, "channel").get(channel.name);

        return entry != null && entry.get("shift") != null ? Integer.parseInt(entry.get("shift")) : channel.tvgShift;
    }

    /**
     * False when the group of the channel (or the group itself) is hidden.
     */
    public static boolean isGroupVisible(Channel channel)
    {
        return !isSet(getGroup(channel.isGroup ? channel.name : channel.groupTitle), "hidden");
    }
}
