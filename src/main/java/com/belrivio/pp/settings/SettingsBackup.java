/*
 * Saves the app's settings into a zip archive and restores them from one. createBackup writes the
 * shared preferences, playlists and EPG sources into settingsBackup.xml in the files directory. It
 * then zips that file together with whichever of several customization files exist there.
 * restoreBackup extracts the accepted names back into the files directory and deletes the playlist
 * and EPG databases. It then replays settingsBackup.xml through importSettings, which writes the
 * preferences, adds rows to newly opened stores, and finally closes them. Each preference has one
 * XML tag name in the write list and must have the same name in the read chain, because a tag with
 * no reader is ignored on restore.
 */
package com.belrivio.pp.settings;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.database.EpgDatabase;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.epg.EpgSource;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.util.FileDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SettingsBackup {
    private static final String TAG;
    /**
     * Holds the platform line separator, which goes after each element. It is set only in
     * exportSettings, so the write helpers work only after that point.
     */
    private String newline;

    static {
        TAG = SettingsBackup.class.getSimpleName();
    }

    public SettingsBackup() {
        this.newline = null;
    }

    /**
     * A file that is missing is skipped and does not fail the backup, so every customization file
     * here is optional.
     */
    private void addIfExists(ArrayList<String> backupFiles, String fileName) {
        File f = new File(MainActivity.appContext.getFilesDir() + File.separator + fileName);
        if (f.exists()) {
            backupFiles.add(f.getAbsolutePath());
        }
    }

    /**
     * Absent or empty string preferences are not written, so restoring leaves whatever value the
     * device already has for them.
     */
    private void writeStringPref(XmlSerializer xmlSerializer, String tagName, String key) throws IOException {
        String v = MainActivity.prefs.getString(key, null);
        if (!TextUtils.isEmpty(v)) {
            xmlSerializer.startTag(null, tagName);
            xmlSerializer.text(v);
            xmlSerializer.endTag(null, tagName);
            xmlSerializer.text(this.newline);
        }
    }

    /**
     * Returns true once the whole document has been written, even if closing the stream then
     * fails. Mode 0 is the private mode, which replaces any earlier settingsBackup.xml.
     */
    private boolean exportSettings() {
        OutputStream outputStream;
        try {
            outputStream = MainActivity.appContext.openFileOutput("settingsBackup.xml", 0);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error creating 'settingsBackup.xml'");
            return false;
        }
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            // The writer encodes UTF-8 so the bytes match the encoding named in the XML
            // declaration below.
            xmlSerializer.setOutput(new OutputStreamWriter(outputStream, "UTF-8"));
            this.newline = System.getProperty("line.separator");
            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.text(this.newline);
            xmlSerializer.startTag("", "SettingsBackup");
            xmlSerializer.text(this.newline);
            writeStringPref(xmlSerializer, "IPTVDataServer", "pref_key_iptv_data_server");
            // Each playlist becomes one empty Playlist element whose fields are all attributes,
            // with num holding numPref.
            for (ChannelItem pi : PlaylistUpdater.playlistStore.getPlaylists(1)) {
                xmlSerializer.startTag("", "Playlist");
                xmlSerializer.attribute("", "num", Integer.toString(pi.numPref));
                xmlSerializer.attribute("", "url", pi.url);
                // Format 2 is written as the xc value and 3 as the xspf value; any other number
                // falls back to the m3u value.
                xmlSerializer.attribute("", "format", pi.format == 2 ? MainActivity.appContext.getString(R.string.playlist_format_value_xc) : pi.format == 3 ? MainActivity.appContext.getString(R.string.playlist_format_value_xspf) : MainActivity.appContext.getString(R.string.playlist_format_value_m3u));
                // An empty name is left out, and importSettings turns a missing name back into
                // null.
                if (!TextUtils.isEmpty(pi.name)) {
                    xmlSerializer.attribute("", "name", pi.name);
                }
                // The three flags are written as the literal strings "true"/"false", which
                // importSettings compares against.
                xmlSerializer.attribute("", "vod", pi.vod ? "true" : "false");
                xmlSerializer.attribute("", "checked", pi.checked ? "true" : "false");
                xmlSerializer.attribute("", "active", pi.active ? "true" : "false");
                xmlSerializer.endTag("", "Playlist");
                xmlSerializer.text(this.newline);
            }
            // Each EPG source becomes one EPG element; idUser and url are written only when they
            // are non-empty.
            for (EpgSource es : PlaylistUpdater.epgStore.listSources(2)) {
                xmlSerializer.startTag("", "EPG");
                if (!TextUtils.isEmpty(es.userId)) {
                    xmlSerializer.attribute("", "idUser", es.userId);
                }
                xmlSerializer.attribute("", "numPref", Integer.toString(es.numPref));
                if (!TextUtils.isEmpty(es.url)) {
                    xmlSerializer.attribute("", "url", es.url);
                }
                // Format 2 maps to the jtv value and everything else to xmltv; for downloadCase,
                // 2, 3 and 4 get their own values and any other number is written as the "if no
                // data" value.
                xmlSerializer.attribute("", "format", es.format == 2 ? MainActivity.appContext.getString(R.string.epg_format_value_jtv) : MainActivity.appContext.getString(R.string.epg_format_value_xmltv));
                xmlSerializer.attribute("", "downloadCase", es.downloadCase == 2 ? MainActivity.appContext.getString(R.string.epg_download_at_each_update_value) : es.downloadCase == 3 ? MainActivity.appContext.getString(R.string.epg_download_once_a_day_value) : es.downloadCase == 4 ? MainActivity.appContext.getString(R.string.epg_download_once_a_week_value) : MainActivity.appContext.getString(R.string.epg_download_if_no_data_value));
                xmlSerializer.attribute("", "shift", Integer.toString(es.shift));
                xmlSerializer.endTag("", "EPG");
                xmlSerializer.text(this.newline);
            }
            // The order of the remaining tags does not matter for import, since each one is
            // matched by name.
            writeStringPref(xmlSerializer, "LogosDir", "pref_key_logos_dir");
            writeStringPref(xmlSerializer, "PluginsDir", "pref_key_plugins_dir");
            writeStringPref(xmlSerializer, "udpxy", "pref_key_udpxy_server");
            writeStringPref(xmlSerializer, "Language", "pref_key_language");
            writeStringPref(xmlSerializer, "Theme", "pref_key_theme");
            writeStringPref(xmlSerializer, "FontSize", "pref_key_font_size");
            writeStringPref(xmlSerializer, "Transparency", "pref_key_transparency");
            writeStringPref(xmlSerializer, "InfoBarPosition", "pref_key_info_bar_position");
            writeStringPref(xmlSerializer, "InfoBarTimeout", "pref_key_info_bar_timeout");
            writeStringPref(xmlSerializer, "PIN", "pref_key_pin");
            writeBooleanPref(xmlSerializer, "EnablePerfectRemote", "pref_key_enable_perfect_remote");
            writeBooleanPref(xmlSerializer, "AutostartAtBootup", "pref_key_autostart_at_bootup");
            writeBooleanPref(xmlSerializer, "ShowChannelsGroupsAsFolders", "pref_key_show_channels_groups_as_folders");
            writeBooleanPref(xmlSerializer, "ShowClock", "pref_key_show_clock");
            writeStringPref(xmlSerializer, "ClockFontSize", "pref_key_clock_font_size");
            writeStringPref(xmlSerializer, "ClockPosition", "pref_key_clock_position");
            writeStringPref(xmlSerializer, "Decoder", "pref_key_decoder");
            writeStringPref(xmlSerializer, "BufferType", "pref_key_buffer_type");
            writeStringPref(xmlSerializer, "UserAgent", "pref_key_user_agent");
            writeBooleanPref(xmlSerializer, "AFR", "pref_key_afr");
            writeBooleanPref(xmlSerializer, "PlaybackInBackground", "pref_key_playback_in_background");
            writeBooleanPref(xmlSerializer, "ChangeSystemVolume", "pref_key_change_system_volume");
            writeBooleanPref(xmlSerializer, "ChangeVolumeByLeftRightKeys", "pref_key_change_volume_by_left_right_keys");
            writeBooleanPref(xmlSerializer, "PlayLastChannelAtStartup", "pref_key_play_last_channel_at_startup");
            writeBooleanPref(xmlSerializer, "DownloadSupposedLogos", "pref_key_download_supposed_logos");
            writeStringPref(xmlSerializer, "DefaultDeintMode", "pref_key_default_deint_mode");
            writeStringPref(xmlSerializer, "DefaultAspectRatio", "pref_key_default_aspect_ratio");
            writeStringPref(xmlSerializer, "DefaultZoomMode", "pref_key_default_zoom_mode");
            writeStringPref(xmlSerializer, "ChannelsListViewMode", "pref_key_channels_list_view_mode");
            writeBooleanPref(xmlSerializer, "ChannelsWindowAdditionalSelected", "pref_key_channels_window_additional_selected");
            writeBooleanPref(xmlSerializer, "ChannelsListAdaptiveSorting", "pref_key_channels_list_adaptive_sorting");
            writeBooleanPref(xmlSerializer, "ChannelsListSortByName", "pref_key_channels_list_sort_by_name");
            writeBooleanPref(xmlSerializer, "Preview", "pref_key_preview");
            writeStringPref(xmlSerializer, "PluginListViewMode", "pref_key_plugin_list_view_mode");
            writeBooleanPref(xmlSerializer, "PluginWindowInfoSelected", "pref_key_plugin_window_info_selected");
            xmlSerializer.endTag("", "SettingsBackup");
            xmlSerializer.endDocument();
            // The serializer is flushed before the stream so text buffered in the
            // OutputStreamWriter reaches the file.
            xmlSerializer.flush();
            outputStream.flush();
            if (outputStream != null) {
                try {
                    outputStream.close();
                    return true;
                } catch (IOException e) {
                    Log.e(TAG, "Exception", e);
                    return true;
                }
            }
            return true;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error creating 'settingsBackup.xml' - unsupported encoding");
            if (outputStream != null) {
                try {
                    outputStream.close();
                    return false;
                } catch (IOException e2) {
                    Log.e(TAG, "Exception", e2);
                    return false;
                }
            }
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Error creating 'settingsBackup.xml' - IO exception");
            if (outputStream != null) {
                try {
                    outputStream.close();
                    return false;
                } catch (IOException e2) {
                    Log.e(TAG, "Exception", e2);
                    return false;
                }
            }
            return false;
        } catch (Throwable th) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception", e);
                }
            }
            throw th;
        }
    }

    /**
     * Returns true whenever the tag matches, even when its text is empty, so the caller's chain
     * stops at the matching tag.
     */
    private boolean readStringPref(XmlPullParser pullParser, String currentTagName, String tagName, String key) throws IOException, XmlPullParserException {
        if (currentTagName.equals(tagName)) {
            // nextText reads the element's text and leaves the parser on its end tag, so the loop
            // carries on after this element.
            String v = pullParser.nextText();
            // Empty text leaves the stored preference unchanged; apply saves it asynchronously.
            if (!TextUtils.isEmpty(v)) {
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putString(key, v);
                editor.apply();
            }
            return true;
        }
        return false;
    }

    private void writeBooleanPref(XmlSerializer xmlSerializer, String tagName, String key) throws IOException {
        // Booleans are written only when the key is set, so an unset switch is not frozen to false
        // by a restore.
        if (MainActivity.prefs.contains(key)) {
            xmlSerializer.startTag(null, tagName);
            xmlSerializer.text(MainActivity.prefs.getBoolean(key, false) ? "true" : "false");
            xmlSerializer.endTag(null, tagName);
            xmlSerializer.text(this.newline);
        }
    }

    /**
     * Returns false if the file is missing or cannot be parsed or read. Preferences and rows
     * already written before an error are kept.
     */
    private boolean importSettings() {
        InputStream inputStream;
        try {
            inputStream = MainActivity.appContext.openFileInput("settingsBackup.xml");
        } catch (FileNotFoundException e) {
            Log.w(TAG, "File 'settingsBackup.xml' not found");
            return false;
        }
        XmlPullParser pullParser = Xml.newPullParser();
        try {
            // A null encoding lets the parser take it from the XML declaration.
            pullParser.setInput(inputStream, null);
            // Counts Playlist elements from 1 and is used as the fallback number. For example, a
            // third Playlist with a missing or non-numeric num gets numPref 3.
            int playlistIndex = 0;
            // Every event other than START_TAG is skipped.
            for (int eventType = pullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = pullParser.next()) {
                String currentTagName = pullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (readStringPref(pullParser, currentTagName, "IPTVDataServer", "pref_key_iptv_data_server")) {
                            break;
                        }
                        if (currentTagName.equals("Playlist")) {
                            playlistIndex++;
                            boolean enabledState = false;
                            ChannelItem pi = new ChannelItem();
                            try {
                                // A missing attribute makes parseInt throw, which lands in the
                                // fallback below just as bad text does.
                                pi.numPref = Integer.parseInt(pullParser.getAttributeValue(null, "num"));
                            } catch (Exception e) {
                                pi.numPref = playlistIndex;
                            }
                            pi.name = pullParser.getAttributeValue(null, "name");
                            if (TextUtils.isEmpty(pi.name)) {
                                pi.name = null;
                            }
                            pi.url = pullParser.getAttributeValue(null, "url");
                            String formatAttr = pullParser.getAttributeValue(null, "format");
                            // The xc value gives 2 and the xspf value gives 3; anything else,
                            // including a missing attribute, gives 1.
                            pi.format = MainActivity.appContext.getString(R.string.playlist_format_value_xc).equals(formatAttr) ? 2 : MainActivity.appContext.getString(R.string.playlist_format_value_xspf).equals(formatAttr) ? 3 : 1;
                            // Each flag is false only for the exact string "false", so a missing
                            // attribute counts as true.
                            pi.vod = !"false".equals(pullParser.getAttributeValue(null, "vod"));
                            pi.checked = !"false".equals(pullParser.getAttributeValue(null, "checked"));
                            if (!"false".equals(pullParser.getAttributeValue(null, "active"))) {
                                enabledState = true;
                            }
                            pi.active = enabledState;
                            // The store is opened here if needed, because restoreBackup has just
                            // deleted the database file and nulls the store again afterwards.
                            if (PlaylistUpdater.playlistStore == null) {
                                PlaylistUpdater.playlistStore = new PlaylistDatabase(MainActivity.appContext);
                                PlaylistUpdater.playlistStore.openDatabase();
                            }
                            PlaylistUpdater.playlistStore.addPlaylist(pi);
                            break;
                        }
                        if (currentTagName.equals("EPG")) {
                            // Any failure, such as a missing numPref or shift that makes parseInt
                            // throw, skips just this EPG source and parsing goes on.
                            try {
                                EpgSource ei = new EpgSource();
                                ei.userId = pullParser.getAttributeValue(null, "idUser");
                                ei.numPref = Integer.parseInt(pullParser.getAttributeValue(null, "numPref"));
                                ei.url = pullParser.getAttributeValue(null, "url");
                                ei.format = MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(pullParser.getAttributeValue(null, "format")) ? 2 : 1;
                                String downloadCaseAttr = pullParser.getAttributeValue(null, "downloadCase");
                                int downloadCase;
                                // This maps the values back the way exportSettings wrote them,
                                // with unknown or missing values giving 1.
                                if (MainActivity.appContext.getString(R.string.epg_download_at_each_update_value).equals(downloadCaseAttr)) {
                                    downloadCase = 2;
                                } else if (MainActivity.appContext.getString(R.string.epg_download_once_a_day_value).equals(downloadCaseAttr)) {
                                    downloadCase = 3;
                                } else if (MainActivity.appContext.getString(R.string.epg_download_once_a_week_value).equals(downloadCaseAttr)) {
                                    downloadCase = 4;
                                } else {
                                    downloadCase = 1;
                                }
                                ei.downloadCase = downloadCase;
                                ei.shift = Integer.parseInt(pullParser.getAttributeValue(null, "shift"));
                                if (PlaylistUpdater.epgStore == null) {
                                    PlaylistUpdater.epgStore = new EpgDatabase(MainActivity.appContext);
                                    PlaylistUpdater.epgStore.openDatabase();
                                }
                                PlaylistUpdater.epgStore.addSource(ei);
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                            break;
                        }
                        // The chain stops at the first reader whose tag matches; an unknown tag
                        // matches none and is ignored. The last reader is called on its own and
                        // its result goes unused.
                        if (!readStringPref(pullParser, currentTagName, "LogosDir", "pref_key_logos_dir") && !readStringPref(pullParser, currentTagName, "PluginsDir", "pref_key_plugins_dir") && !readStringPref(pullParser, currentTagName, "udpxy", "pref_key_udpxy_server") && !readStringPref(pullParser, currentTagName, "Language", "pref_key_language") && !readStringPref(pullParser, currentTagName, "Theme", "pref_key_theme") && !readStringPref(pullParser, currentTagName, "FontSize", "pref_key_font_size") && !readStringPref(pullParser, currentTagName, "Transparency", "pref_key_transparency") && !readStringPref(pullParser, currentTagName, "InfoBarPosition", "pref_key_info_bar_position") && !readStringPref(pullParser, currentTagName, "InfoBarTimeout", "pref_key_info_bar_timeout") && !readStringPref(pullParser, currentTagName, "PIN", "pref_key_pin") && !readBooleanPref(pullParser, currentTagName, "EnablePerfectRemote", "pref_key_enable_perfect_remote") && !readBooleanPref(pullParser, currentTagName, "AutostartAtBootup", "pref_key_autostart_at_bootup") && !readBooleanPref(pullParser, currentTagName, "ShowChannelsGroupsAsFolders", "pref_key_show_channels_groups_as_folders") && !readBooleanPref(pullParser, currentTagName, "ShowClock", "pref_key_show_clock") && !readStringPref(pullParser, currentTagName, "ClockFontSize", "pref_key_clock_font_size") && !readStringPref(pullParser, currentTagName, "ClockPosition", "pref_key_clock_position") && !readStringPref(pullParser, currentTagName, "Decoder", "pref_key_decoder") && !readStringPref(pullParser, currentTagName, "BufferType", "pref_key_buffer_type") && !readStringPref(pullParser, currentTagName, "UserAgent", "pref_key_user_agent") && !readBooleanPref(pullParser, currentTagName, "AFR", "pref_key_afr") && !readBooleanPref(pullParser, currentTagName, "PlaybackInBackground", "pref_key_playback_in_background") && !readBooleanPref(pullParser, currentTagName, "ChangeSystemVolume", "pref_key_change_system_volume") && !readBooleanPref(pullParser, currentTagName, "ChangeVolumeByLeftRightKeys", "pref_key_change_volume_by_left_right_keys") && !readBooleanPref(pullParser, currentTagName, "PlayLastChannelAtStartup", "pref_key_play_last_channel_at_startup") && !readBooleanPref(pullParser, currentTagName, "DownloadSupposedLogos", "pref_key_download_supposed_logos") && !readStringPref(pullParser, currentTagName, "DefaultDeintMode", "pref_key_default_deint_mode") && !readStringPref(pullParser, currentTagName, "DefaultAspectRatio", "pref_key_default_aspect_ratio") && !readStringPref(pullParser, currentTagName, "DefaultZoomMode", "pref_key_default_zoom_mode") && !readStringPref(pullParser, currentTagName, "ChannelsListViewMode", "pref_key_channels_list_view_mode") && !readBooleanPref(pullParser, currentTagName, "ChannelsWindowAdditionalSelected", "pref_key_channels_window_additional_selected") && !readBooleanPref(pullParser, currentTagName, "ChannelsListAdaptiveSorting", "pref_key_channels_list_adaptive_sorting") && !readBooleanPref(pullParser, currentTagName, "ChannelsListSortByName", "pref_key_channels_list_sort_by_name") && !readBooleanPref(pullParser, currentTagName, "Preview", "pref_key_preview") && !readStringPref(pullParser, currentTagName, "PluginListViewMode", "pref_key_plugin_list_view_mode")) {
                            readBooleanPref(pullParser, currentTagName, "PluginWindowInfoSelected", "pref_key_plugin_window_info_selected");
                        }
                        break;
                    default:
                        break;
                }
            }
            // On success the stream is closed, and a failure to close still counts as success.
            if (inputStream == null) {
                return true;
            }
            try {
                inputStream.close();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Exception", e);
                return true;
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error parsing 'settingsBackup.xml'");
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    Log.e(TAG, "Exception", e2);
                }
            }
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Error reading 'settingsBackup.xml'");
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    Log.e(TAG, "Exception", e2);
                }
            }
            return false;
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception", e);
                }
            }
            throw th;
        }
    }

    /**
     * Unlike readStringPref, this always writes: any text other than exactly "true", including
     * empty text, is stored as false.
     */
    private boolean readBooleanPref(XmlPullParser pullParser, String currentTagName, String tagName, String key) throws IOException, XmlPullParserException {
        if (currentTagName.equals(tagName)) {
            String v = pullParser.nextText();
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putBoolean(key, "true".equals(v));
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * Returns false for an empty folder; otherwise it returns whatever the zip step reports. A
     * separator is added so the archive name joins onto the folder path.
     */
    public boolean createBackup(String destFolder) {
        if (TextUtils.isEmpty(destFolder)) {
            return false;
        }
        if (!destFolder.endsWith(File.separator)) {
            destFolder = destFolder + File.separator;
        }
        ArrayList<String> backupFiles = new ArrayList<>();
        addIfExists(backupFiles, "epgCustoms.xml");
        addIfExists(backupFiles, "logosCustoms.xml");
        addIfExists(backupFiles, "channelsCustoms.xml");
        addIfExists(backupFiles, "pluginsCustoms.xml");
        addIfExists(backupFiles, "playedURLs.xml");
        addIfExists(backupFiles, "channelsOrder.txt");
        addIfExists(backupFiles, "groupsOrder.txt");
        // settingsBackup.xml goes into the archive only when this export succeeded, so a stale
        // copy from an earlier run is not packed after a failed export.
        if (exportSettings()) {
            addIfExists(backupFiles, "settingsBackup.xml");
        }
        // the archive is named after the current date and time
        Calendar calendar = GregorianCalendar.getInstance();
        // MONTH counts from 0, hence the +1, so March is written as 03.
        // Locale.US keeps the digits ASCII, giving 14 digits followed by ".ppbck".
        return FileDownloader.zipFiles(backupFiles, destFolder + String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)) + ".ppbck");
    }

    /**
     * Extracts only the listed names from the archive into the app files directory and then
     * imports settingsBackup.xml into new playlist and EPG databases, so the backup's playlists and
     * EPG sources replace the old ones. If extraction fails, it returns false without importing.
     */
    public boolean restoreBackup(String backupFile) {
        HashSet<String> acceptedFiles = new HashSet<>();
        acceptedFiles.add("epgCustoms.xml");
        acceptedFiles.add("logosCustoms.xml");
        acceptedFiles.add("channelsCustoms.xml");
        acceptedFiles.add("pluginsCustoms.xml");
        acceptedFiles.add("playedURLs.xml");
        acceptedFiles.add("channelsOrder.txt");
        acceptedFiles.add("groupsOrder.txt");
        acceptedFiles.add("settingsBackup.xml");
        // The databases are untouched if extraction fails.
        if (!FileDownloader.unzipFiles(backupFile, MainActivity.appContext.getFilesDir().getAbsolutePath(), acceptedFiles)) {
            return false;
        }
        // Both databases are deleted before importing, so the backup's playlists and EPG sources
        // are not added on top of the old ones.
        MainActivity.appContext.deleteDatabase("playlist.db");
        MainActivity.appContext.deleteDatabase("epg.db");
        // If the archive had no settingsBackup.xml, this returns false, but the other extracted
        // files and the deleted databases remain as they are.
        boolean ok = importSettings();
        // The stores are closed and nulled even after a failed import, so later code has to open
        // them again against the new database files.
        if (PlaylistUpdater.playlistStore != null) {
            PlaylistUpdater.playlistStore.close();
            PlaylistUpdater.playlistStore = null;
        }
        if (PlaylistUpdater.epgStore == null) {
            return ok;
        }
        PlaylistUpdater.epgStore.close();
        PlaylistUpdater.epgStore = null;
        return ok;
    }
}
