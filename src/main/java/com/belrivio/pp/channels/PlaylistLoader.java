/*
 * Turns downloaded playlist copies into Channel objects appended to a caller's list. load chooses
 * the reader by playlist.format: 2 reads XC JSON from the paths getXcFiles gives, 3 reads XSPF,
 * and any other value reads M3U. The M3U and XC readers also gather EPG URLs into epgUrls, which
 * builds up over successive load calls until reset. getXcFiles writes the account fields onto the
 * playlist, and loadXc calls it first so those fields are set before it builds URLs.
 */
package com.belrivio.pp.channels;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.archive.ArchiveSource;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.util.FileDownloader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the channels of M3U, XC and XSPF playlists from the copies that PlaylistValidator
 * downloaded, and collects the EPG URLs they declare.
 */
public class PlaylistLoader
{
    /**
     * Matches name="value" pairs whose name is made of word characters and hyphens and whose value
     * has no quote, e.g. tvg-id="one.uk".
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    /**
     * Created by addEpgUrls on its first non-empty argument and shared by all later loads.
     */
    private ArrayList<String> epgUrls = null;

    /**
     * Forgets the EPG URLs collected by earlier loads.
     */
    public void reset()
    {
        epgUrls = null;
    }

    /**
     * Sets the XC account (serverUrl, username, password) from the playlist's url, e.g.
     * http://host:port/player_api.php?username=U&amp;password=P, and returns its API URLs with the local
     * paths of their copies: the categories and the streams, live or, for a VOD playlist, VOD.
     */
    static String[][] getXcFiles(ChannelItem playlist)
    {
        Uri uri = Uri.parse(playlist.url);
        String path = uri.getPath() == null ? "" : uri.getPath();
        playlist.serverUrl = uri.getScheme() + "://" + uri.getEncodedAuthority() + path.substring(0, Math.max(0, path.lastIndexOf('/')));
        playlist.username = uri.getQueryParameter("username");
        playlist.password = uri.getQueryParameter("password");

        // Ends in get_vod or get_live; the _categories and _streams suffixes below complete the
        // two actions.
        String api = playlist.serverUrl + "/player_api.php?username=" + Uri.encode(playlist.username) + "&password=" + Uri.encode(playlist.password) + "&action=get_" + (playlist.vod ? "vod" : "live");

        // Each row is { API URL, local copy path }, keyed by playlist.key, and loadXc reads the
        // second column.
        return new String[][] { { api + "_categories", FileDownloader.getLocalPath(playlist.key + ".categories") }, { api + "_streams", FileDownloader.getLocalPath(playlist.key + ".streams") } };
    }

    /**
     * Appends the channels of the playlist to outList. fromConditions is true for the playlist
     * that update conditions supply, whose EPG comes from them, so its EPG URLs are not
     * collected. Returns 0 on success.
     */
    public int load(ChannelItem playlist, ArrayList<Channel> outList, boolean fromConditions, PlaylistUpdater updater)
    {
        // This runs before the try, so an unknown encoding name throws out of load instead of
        // returning -1.
        Charset charset = TextUtils.isEmpty(playlist.encoding) ? StandardCharsets.UTF_8 : Charset.forName(playlist.encoding);

        try
        {
            if (playlist.format == 2)
            {
                // Condition playlists skip EPG collection, so their EPG comes only from the
                // conditions' own source.
                loadXc(playlist, outList, charset, !fromConditions);
            }
            else
            {
                try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FileDownloader.getLocalPath(playlist.key)), charset)))
                {
                    if (playlist.format == 3)
                        loadXspf(playlist, reader, outList);

                    else
                        loadM3u(playlist, (BufferedReader) reader, outList, !fromConditions);
                }
            }

            return 0;
        }
        catch (Exception e)
        {
            // Any parse or I/O error ends here; channels added before the failure stay in outList.
            return -1;
        }
    }

    /**
     * EPG URLs declared by the loaded playlists, or null when there are none.
     */
    public ArrayList<String> getEpgUrls()
    {
        return epgUrls;
    }

    private void addEpgUrls(String urls)
    {
        if (TextUtils.isEmpty(urls))
            return;

        // Splits on commas, trims and skips duplicates while keeping order, e.g. "a.xml,
        // b.xml,a.xml" adds a.xml then b.xml.
        for (String url : urls.split(","))
        {
            url = url.trim();

            if (epgUrls == null)
                epgUrls = new ArrayList<String>();

            if (url.length() > 0 && !epgUrls.contains(url))
                epgUrls.add(url);
        }
    }

    /**
     * The quoted attributes of an #EXTM3U or #EXTINF line, with the lower-case names as keys; the
     * text after the first comma outside quotes is kept under ",".
     */
    private static HashMap<String, String> parseAttributes(String line)
    {
        HashMap<String, String> attributes = new HashMap<String, String>();
        boolean quoted = false;
        int i = 0;

        // Finds the first comma outside quotes, so in tvg-name="A, B",Name the quoted comma is
        // passed over and the name is Name.
        for (; i < line.length(); i++)
        {
            char c = line.charAt(i);

            if (c == '"')
                quoted = !quoted;

            else if (c == ',' && !quoted)
                break;
        }

        // Only the text before that comma is matched, so attribute-like text inside a channel name
        // is not taken as an attribute.
        Matcher m = ATTRIBUTE.matcher(line.substring(0, i));

        while (m.find())
            attributes.put(m.group(1).toLowerCase(), m.group(2));

        // With no such comma the "," key is absent and an #EXTINF channel gets a null name.
        if (i < line.length())
            attributes.put(",", line.substring(i + 1).trim());

        return attributes;
    }

    private void loadM3u(ChannelItem playlist, BufferedReader reader, ArrayList<Channel> outList, boolean collectEpg) throws Exception
    {
        Channel ch = null;
        String group = null, line;

        while ((line = reader.readLine()) != null)
        {
            line = line.trim();

            if (line.startsWith("#EXTM3U"))
            {
                HashMap<String, String> a = parseAttributes(line);

                if (collectEpg)
                {
                    // Both header attributes may name EPG sources; addEpgUrls merges them without
                    // duplicates.
                    addEpgUrls(a.get("url-tvg"));
                    addEpgUrls(a.get("x-tvg-url"));
                }
            }
            else if (line.startsWith("#EXTINF"))
            {
                HashMap<String, String> a = parseAttributes(line);

                // A new #EXTINF replaces any pending channel that never got a URL line, so that
                // one is dropped.
                ch = new Channel();
                ch.name = a.get(",");
                ch.tvgId = a.get("tvg-id");
                ch.tvgName = a.get("tvg-name");
                ch.tvgLogo = ch.logo = a.get("tvg-logo");
                ch.groupTitle = a.get("group-title");
                ch.radio = "true".equalsIgnoreCase(a.get("radio"));

                String shift = a.get("tvg-shift");

                // "+2" gives 2 and "-1.5" rounds to -1; a non-numeric shift throws and load
                // returns -1.
                if (!TextUtils.isEmpty(shift))
                    ch.tvgShift = Math.round(Float.parseFloat(shift.replace("+", "")));

                if (!TextUtils.isEmpty(a.get("catchup")))
                {
                    ArchiveSource archive = new ArchiveSource(a.get("catchup"));
                    archive.source = a.get("catchup-source");
                    // A missing catchup-days leaves the archive at 0 days, which countArchiveDays
                    // treats as no archive.
                    archive.duration = TextUtils.isEmpty(a.get("catchup-days")) ? 0 : Integer.parseInt(a.get("catchup-days").trim());
                    ch.catchup = archive.build();
                }
            }
            else if (line.startsWith("#EXTGRP:"))
            {
                // 8 is the length of "#EXTGRP:"; the group waits for the next URL line and applies
                // only when group-title was empty.
                group = line.substring(8).trim();
            }
            else if (line.startsWith("#EXTVLCOPT:http-user-agent="))
            {
                // 27 is the length of the option prefix; a user agent seen before any #EXTINF is
                // ignored.
                if (ch != null)
                    ch.userAgent = line.substring(27).trim();
            }
            else if (line.length() > 0 && !line.startsWith("#"))
            {
                // A bare URL line with no #EXTINF becomes a channel named by its URL.
                if (ch == null)
                {
                    ch = new Channel();
                    ch.name = line;
                }

                if (TextUtils.isEmpty(ch.groupTitle))
                    ch.groupTitle = group;

                ch.playlist = playlist;
                ch.url = line;
                outList.add(ch);

                // Clearing both makes each entry's attributes and #EXTGRP apply only to its own
                // URL.
                ch = null;
                group = null;
            }
        }
    }

    private void loadXspf(ChannelItem playlist, Reader reader, ArrayList<Channel> outList) throws Exception
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);

        Channel ch = null;
        int event;

        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT)
        {
            if (event == XmlPullParser.END_TAG && "track".equals(parser.getName()) && ch != null)
            {
                // A track without a location is dropped.
                if (ch.url != null)
                    outList.add(ch);

                ch = null;
            }
            else if (event == XmlPullParser.START_TAG)
            {
                String tag = parser.getName();

                if ("track".equals(tag))
                {
                    // Child tags are read only inside a track, because ch is null elsewhere.
                    ch = new Channel();
                    ch.playlist = playlist;
                }
                else if (ch != null && "title".equals(tag))
                    ch.name = parser.nextText().trim();

                else if (ch != null && "location".equals(tag))
                    ch.url = parser.nextText().trim();

                else if (ch != null && "image".equals(tag))
                    ch.tvgLogo = ch.logo = parser.nextText().trim();

                else if (ch != null && "album".equals(tag))
                    ch.groupTitle = parser.nextText().trim();
            }
        }
    }

    /**
     * Live streams are played from serverUrl/live/U/P/ID.ts and keep their archive as a default
     * catch-up on the account's timeshift URL; VOD streams from serverUrl/movie/U/P/ID.EXT. The
     * account's xmltv.php is the EPG URL of a live account.
     */
    private void loadXc(ChannelItem playlist, ArrayList<Channel> outList, Charset charset, boolean collectEpg) throws Exception
    {
        // Must come first: it sets serverUrl, username and password, which the URLs below use.
        String[][] files = getXcFiles(playlist);
        String account = Uri.encode(playlist.username) + "/" + Uri.encode(playlist.password) + "/";

        // Both copies must exist and hold JSON arrays, or load returns -1.
        JSONArray categories = new JSONArray(new String(Files.readAllBytes(new File(files[0][1]).toPath()), charset));
        JSONArray streams = new JSONArray(new String(Files.readAllBytes(new File(files[1][1]).toPath()), charset));
        HashMap<String, String> groups = new HashMap<String, String>();

        // Maps category_id to category_name; a stream whose category is unknown gets a null
        // groupTitle.
        for (int i = 0; i < categories.length(); i++)
            groups.put(categories.getJSONObject(i).optString("category_id"), categories.getJSONObject(i).optString("category_name"));

        for (int i = 0; i < streams.length(); i++)
        {
            JSONObject s = streams.getJSONObject(i);
            String id = s.optString("stream_id");

            Channel ch = new Channel();
            ch.playlist = playlist;
            ch.name = s.optString("name");
            // An empty icon string becomes null, so the channel has no logo.
            ch.tvgLogo = ch.logo = TextUtils.isEmpty(s.optString("stream_icon")) ? null : s.optString("stream_icon");
            ch.groupTitle = groups.get(s.optString("category_id"));

            if (playlist.vod)
            {
                // Falls back to mp4 when the stream gives no container_extension.
                ch.url = playlist.serverUrl + "/movie/" + account + id + "." + s.optString("container_extension", "mp4");
            }
            else
            {
                ch.url = playlist.serverUrl + "/live/" + account + id + ".ts";
                ch.tvgId = TextUtils.isEmpty(s.optString("epg_channel_id")) ? null : s.optString("epg_channel_id");

                if (s.optInt("tv_archive") == 1)
                {
                    ArchiveSource archive = new ArchiveSource("default");
                    // ArchiveUtils.fill expands this for the default type: {duration:60} becomes
                    // minutes, e.g. a 5400 s span gives 90, and the date fields come from the
                    // start in local time.
                    archive.source = playlist.serverUrl + "/timeshift/" + account + "{duration:60}/{Y}-{m}-{d}:{H}-{M}/" + id + ".ts";
                    // optInt gives 0 when the field is missing.
                    archive.duration = s.optInt("tv_archive_duration");
                    ch.catchup = archive.build();
                }
            }

            outList.add(ch);
        }

        // Only live accounts add xmltv.php, and never the playlist that update conditions supply.
        if (collectEpg && !playlist.vod)
            addEpgUrls(playlist.serverUrl + "/xmltv.php?username=" + Uri.encode(playlist.username) + "&password=" + Uri.encode(playlist.password));
    }
}
