/*
 * Stores playlists and their channels in a local SQLite file with two tables, where each channel
 * row points at its playlist row through id_playlist. Most methods use the shared database field,
 * so callers must call openDatabase first; infaSetLoginData and infaLogout ask the helper for a
 * writable connection themselves. saveChannels rewrites the whole channel table in one transaction
 * through a reusable compiled insert, and loadChannels joins channels with their playlist to
 * rebuild Channel objects. Playlist format is stored as a string resource value and mapped back to
 * the integer codes 1, 2 and 3 when read.
 */
package com.belrivio.pp.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.epg.CatchupSettings;
import com.belrivio.pp.archive.ArchiveSource;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.util.FileDownloader;

import java.util.ArrayList;

public class PlaylistDatabase extends SQLiteOpenHelper {

    /**
     * Set by openDatabase and cleared by close; every method except infaSetLoginData and
     * infaLogout dereferences it.
     */
    public SQLiteDatabase database = null;

    /**
     * Compiled lazily by insertChannel and released by closeInsertStatement, so a single statement
     * serves every row of one saveChannels run.
     */
    private SQLiteStatement insertChannelStatement = null;

    /**
     * Returns the id of the new playlist row, or -1 when SQLite rejects the insert.
     */
    public long infaSetLoginData(ContentValues contentValues) {
        return getWritableDatabase().insert("playlist", null, contentValues);
    }
    public void infaLogout(long idplaylist) {
        SQLiteDatabase db = getWritableDatabase();
        // Empties both tables and clears sqlite_sequence, which resets the AUTOINCREMENT counters
        // so the next playlist and channel ids start from 1 again.
        db.execSQL("DELETE FROM playlist");
        db.execSQL("DELETE FROM channel");
        db.execSQL("DELETE FROM sqlite_sequence");
    }

    public PlaylistDatabase(Context context) {
        // Opens playlist.db at schema version 1; since onUpgrade is empty, raising this number
        // alone leaves existing tables as they are.
        super(context, "playlist.db", null, 1);
    }

    @Override
    public synchronized void close() {
        // Nulling the field means any later use needs openDatabase again before the helper's own
        // connection is closed by super.
        database.close();
        database = null;
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // num_pref separates TV playlists (positive) from radio ones (-1), as getPlaylists and
        // loadChannels filter on it; format holds the localized format string rather than a code.
        db.execSQL("CREATE TABLE playlist(id INTEGER PRIMARY KEY AUTOINCREMENT, num_pref INTEGER, url TEXT, format TEXT, " +
                "name TEXT, vod INTEGER, checked INTEGER, active INTEGER)");
        db.execSQL("CREATE TABLE channel(id INTEGER PRIMARY KEY AUTOINCREMENT, id_playlist INTEGER, num INTEGER, " +
                "url TEXT, tvg_id TEXT, tvg_name TEXT, tvg_logo TEXT, tvg_shift INTEGER, group_title TEXT, " +
                "name TEXT, radio INTEGER, description TEXT, logo_url TEXT, user_agent TEXT, x_forwarded_for TEXT, " +
                "ext_ctrl TEXT, epg_found INTEGER, catchup_type TEXT, catchup_source TEXT, catchup_duration INTEGER)");
        // Backs the ORDER BY c.num used when loadChannels reads channels back.
        db.execSQL("CREATE INDEX index_channel_1 ON channel(num)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void openDatabase() {
        database = getWritableDatabase();
    }

    /**
     * Binds all 19 parameters in column order, binding NULL for any null string field, stores
     * position as num to keep list order, and returns the new row id or -1.
     */
    private long insertChannel(long id_playlist, Channel channel, int position) {
        if (insertChannelStatement == null) {
            insertChannelStatement = database.compileStatement("INSERT INTO channel " +
                    "(id_playlist, num, url, tvg_id, tvg_name, tvg_logo, tvg_shift, group_title, name, radio, " +
                    "description, logo_url, user_agent, x_forwarded_for, ext_ctrl, epg_found, catchup_type, catchup_source, catchup_duration) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        }

        insertChannelStatement.bindLong(1, id_playlist);
        insertChannelStatement.bindLong(2, position);

        if (channel.url == null) {
            insertChannelStatement.bindNull(3);
        } else {
            insertChannelStatement.bindString(3, channel.url);
        }
        if (channel.tvgId == null) {
            insertChannelStatement.bindNull(4);
        } else {
            insertChannelStatement.bindString(4, channel.tvgId);
        }
        if (channel.tvgName == null) {
            insertChannelStatement.bindNull(5);
        } else {
            insertChannelStatement.bindString(5, channel.tvgName);
        }
        if (channel.tvgLogo == null) {
            insertChannelStatement.bindNull(6);
        } else {
            insertChannelStatement.bindString(6, channel.tvgLogo);
        }
        insertChannelStatement.bindLong(7, channel.tvgShift);
        if (channel.groupTitle == null) {
            insertChannelStatement.bindNull(8);
        } else {
            insertChannelStatement.bindString(8, channel.groupTitle);
        }
        if (channel.name == null) {
            insertChannelStatement.bindNull(9);
        } else {
            insertChannelStatement.bindString(9, channel.name);
        }
        insertChannelStatement.bindLong(10, channel.radio ? 1 : 0);
        if (channel.description == null) {
            insertChannelStatement.bindNull(11);
        } else {
            insertChannelStatement.bindString(11, channel.description);
        }
        if (channel.logo == null) {
            insertChannelStatement.bindNull(12);
        } else {
            insertChannelStatement.bindString(12, channel.logo);
        }
        if (channel.userAgent == null) {
            insertChannelStatement.bindNull(13);
        } else {
            insertChannelStatement.bindString(13, channel.userAgent);
        }
        if (channel.xForwardedFor == null) {
            insertChannelStatement.bindNull(14);
        } else {
            insertChannelStatement.bindString(14, channel.xForwardedFor);
        }
        if (channel.extCtrl == null) {
            insertChannelStatement.bindNull(15);
        } else {
            insertChannelStatement.bindString(15, channel.extCtrl);
        }
        // Only records whether EPG data was present; loadChannels restores an empty
        // CatchupSettings for a set flag, not the original object.
        insertChannelStatement.bindLong(16, (channel.epg == null) ? 0 : 1);

        String str;
        // Catchup columns are filled only when the type is non-empty; a catchup with an empty type
        // writes three NULLs, and loadChannels then skips rebuilding catchup because catchup_type
        // is NULL.
        if (channel.catchup == null || TextUtils.isEmpty(str = channel.catchup.getType())) {
            insertChannelStatement.bindNull(17);
            insertChannelStatement.bindNull(18);
            insertChannelStatement.bindNull(19);
        } else {
            insertChannelStatement.bindString(17, str);
            if (channel.catchup.source == null) {
                insertChannelStatement.bindNull(18);
            } else {
                insertChannelStatement.bindString(18, channel.catchup.source);
            }
            insertChannelStatement.bindLong(19, channel.catchup.duration);
        }

        long res = insertChannelStatement.executeInsert();
        // Resets the reused statement so each row starts from empty bindings.
        insertChannelStatement.clearBindings();

        return res;
    }

    /**
     * Writes every playlist field with active fixed at 1; on update it returns the number of rows
     * changed, on insert the new row id or -1.
     */
    private long savePlaylist(ChannelItem item, boolean isUpdate) {
        ContentValues values = new ContentValues();

        values.put("num_pref", item.numPref);
        values.put("name", item.name);
        values.put("url", item.url);
        // Code 2 stores the xc string, 3 the xspf string, and any other code, 1 included, the m3u
        // string.
        values.put("format", item.format == 2 ? MainActivity.appContext.getString(R.string.playlist_format_value_xc) :
                item.format == 3 ? MainActivity.appContext.getString(R.string.playlist_format_value_xspf) :
                        MainActivity.appContext.getString(R.string.playlist_format_value_m3u));
        values.put("vod", item.vod ? 1 : 0);
        values.put("checked", item.checked ? 1 : 0);
        values.put("active", 1);

        if (isUpdate) {
            // The id is numeric, so concatenating it builds a plain "id=5" style condition.
            return database.update("playlist", values, "id="+item.id, null);
        } else {
            return database.insert("playlist", null, values);
        }
    }

    private void deleteChannelsByPlaylist(long id_playlist) {
        database.delete("channel", "id_playlist="+id_playlist, null);
    }

    private void deleteAllChannels() {
        database.delete("channel", null, null);
    }

    private void closeInsertStatement() {
        if (insertChannelStatement != null) {
            insertChannelStatement.close();
            insertChannelStatement = null;
        }
    }

    public long addPlaylist(ChannelItem item) {
        return savePlaylist(item, false);
    }

    /**
     * Removes the playlist's channels before its row; the two deletes run as separate statements.
     */
    public void deletePlaylist(long id_playlist) {
        deleteChannelsByPlaylist(id_playlist);
        database.delete("playlist", "id="+id_playlist, null);
    }

    /**
     * i counts every channel in both lists, skipped ones included, so radio numbering continues
     * after TV; for three TV channels where the second has no playlist, rows get num 1 and 3 and
     * the first radio channel gets 4.
     */
    public void saveChannels(ArrayList<Channel> listTv, ArrayList<Channel> listRadio) {
        int i = 0;

        database.beginTransaction();

        // Clearing inside the same transaction lets the delete and all inserts commit together at
        // setTransactionSuccessful.
        deleteAllChannels();

        for (Channel channel : listTv) {
            i++;
            if (channel.playlist == null) {
                continue;
            }
            insertChannel(channel.playlist.id, channel, i);
        }

        if (listRadio != null) {
            for (Channel channel : listRadio) {
                i++;
                if (channel.playlist == null) {
                    continue;
                }
                insertChannel(channel.playlist.id, channel, i);
            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();
        // Closed after the transaction ends; the next saveChannels call compiles a fresh
        // statement.
        closeInsertStatement();
    }

    public ArrayList<ChannelItem> getPlaylists(int selection) {
        // 1 - num_pref>0 | 2 - num_pref=-1 | иначе - все
        String sql = "SELECT id, num_pref, url, format, name, vod, checked FROM playlist";
        if (selection == 1) {
            sql += " WHERE num_pref>0";
        } else if (selection == 2) {
            sql += " WHERE num_pref=-1";
        }
        sql += " ORDER BY num_pref";

        Cursor cursor;
        ArrayList<ChannelItem> list = new ArrayList<>();
        ChannelItem item;

        cursor = database.rawQuery(sql, null);

        // An empty result yields an empty list, never null.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return list;
        }

        do {
            item = new ChannelItem();
            item.id = cursor.getLong(0);
            item.numPref = cursor.getInt(1);
            item.url = cursor.getString(2);
            // Any stored value other than the xc or xspf string, including NULL, reads back as
            // format 1.
            item.format = MainActivity.appContext.getString(R.string.playlist_format_value_xc).equals(cursor.getString(3)) ? 2 :
                    MainActivity.appContext.getString(R.string.playlist_format_value_xspf).equals(cursor.getString(3)) ? 3 : 1;
            item.name = cursor.getString(4);
            item.vod = cursor.getInt(5) == 1;
            item.checked = cursor.getInt(6) == 1;
            list.add(item);
        } while (cursor.moveToNext());

        cursor.close();

        return list;
    }

    public long updatePlaylist(ChannelItem item) {
        return savePlaylist(item, true);
    }

    /**
     * Moves old preference entries into the playlist table: keys pref_key_playlist_1, _2 and so on
     * are read until the first missing index, each value split on ';' into url, format, name and a
     * vod flag. For "a;b;c;1" the url is a, mode b, name c and vod true; mode b matches neither xc
     * nor xspf, so format becomes 1.
     */
    public void migratePreferences() {
        int i = 1;

        String keyPlaylist = "pref_key_playlist_" + i;
        String keyChecked = "pref_key_playlist_checked_" + i;

        // A key present with a null value is skipped and left in place, but the loop still moves
        // on to the next index.
        while (MainActivity.prefs.contains(keyPlaylist)) {
            String str = MainActivity.prefs.getString(keyPlaylist, null);

            if (str != null) {
                ChannelItem pls = new ChannelItem();
                pls.numPref = i;

                String mode = MainActivity.instance.getString(R.string.playlist_format_value_m3u);
                String m3uPath = null;
                String name = null;

                // Limit -1 keeps trailing empty fields, so a value ending in ';' still yields its
                // empty name slot.
                String[] plsSettings = str.split(";", -1);
                if (plsSettings.length > 0) {
                    m3uPath = plsSettings[0];
                }
                if (plsSettings.length > 1) {
                    mode = plsSettings[1];
                }
                if (plsSettings.length > 2) {
                    name = plsSettings[2];
                }
                if (plsSettings.length > 3) {
                    pls.vod = "1".equals(plsSettings[3]);
                }

                pls.format = MainActivity.instance.getString(R.string.playlist_format_value_xc).equals(mode) ? 2 :
                        MainActivity.instance.getString(R.string.playlist_format_value_xspf).equals(mode) ? 3 : 1;

                if (!TextUtils.isEmpty(m3uPath)) {
                    pls.url = m3uPath;
                }
                if (!TextUtils.isEmpty(name)) {
                    pls.name = name;
                }
                // Checked defaults to true when no checked flag was ever saved for this index.
                pls.checked = MainActivity.prefs.getBoolean(keyChecked, true);

                // The playlist keeps its old index as num_pref, so migrated order matches the
                // preference numbering.
                addPlaylist(pls);

                // удалить старые значения
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.remove(keyPlaylist);

                if (MainActivity.prefs.contains(keyChecked)) {
                    editor.remove(keyChecked);
                }

                editor.apply();
            }

            i++;
            keyPlaylist = "pref_key_playlist_" + i;
            keyChecked = "pref_key_playlist_checked_" + i;
        }
    }

    /**
     * isRadio picks playlists with num_pref -1 instead of positive ones, and isVod picks vod=1
     * instead of vod=0; both filters apply to the playlist list and the channel query.
     */
    public ArrayList<Channel> loadChannels(boolean isRadio, boolean isVod, PlaylistUpdater updater) {
        int i = 0;
        ArrayList<ChannelItem> playlistsList = getPlaylists(isRadio ? 2 : 1);

        // Keyed by playlist id cast to int, since SparseArray keys are ints; every channel from
        // one playlist then shares the same ChannelItem object.
        SparseArray<ChannelItem> mapById = new SparseArray<>(playlistsList.size());
        for (ChannelItem item : playlistsList) {
            mapById.put((int)item.id, item);
        }

        String sql = "SELECT c.id_playlist, c.url, c.tvg_id, c.tvg_name, c.tvg_logo, c.tvg_shift, c.group_title, " +
                "c.name, c.radio, c.description, c.logo_url, c.user_agent, c.x_forwarded_for, " +
                "c.ext_ctrl, c.epg_found, c.catchup_type, c.catchup_source, c.catchup_duration " +
                "FROM channel c, playlist p " +
                "WHERE c.id_playlist=p.id AND p.num_pref" + (isRadio ? "=-1" : ">0") +
                "  AND " + (isVod ? "p.vod=1 " : "p.vod=0 ") +
                "ORDER BY c.num";
        Cursor cursor;
        cursor = database.rawQuery(sql, null);

        ArrayList<Channel> listNew = new ArrayList<>();
        Channel item;

        int total = cursor.getCount();
        // Keeps the progress division from dividing by zero when the query returns no rows.
        if (total == 0) total = 1;

        if (cursor.moveToFirst()) {
            do {
                item = new Channel();
                item.playlist = mapById.get(cursor.getInt(0));
                item.url = cursor.getString(1);
                item.tvgId = cursor.getString(2);
                item.tvgName = cursor.getString(3);
                item.tvgLogo = cursor.getString(4);
                item.tvgShift = cursor.getInt(5);
                item.groupTitle = cursor.getString(6);
                item.name = cursor.getString(7);
                item.radio = cursor.getInt(8) == 1;
                item.description = cursor.getString(9);
                item.logo = cursor.getString(10);
                item.userAgent = cursor.getString(11);
                item.xForwardedFor = cursor.getString(12);
                item.extCtrl = cursor.getString(13);
                item.epg = cursor.getInt(14) == 0 ? null : new CatchupSettings();
                if (cursor.getString(15) != null) {
                    // The catchup type seeds the ArchiveSource, source and duration are copied
                    // onto it, and the result of build becomes the channel's catchup.
                    ArchiveSource archiveSource = new ArchiveSource(cursor.getString(15));
                    archiveSource.source = cursor.getString(16);
                    archiveSource.duration = cursor.getInt(17);
                    item.catchup = archiveSource.build();
                }
                listNew.add(item);

                // Reports the share done before this row; with 4 rows the updates are 0, 25, 50
                // and 75, followed by 100 with the finished flag after the loop.
                FileDownloader.updateProgress(i * 100f / total, false, updater);
                i++;
            } while (cursor.moveToNext());
        }

        cursor.close();
        FileDownloader.updateProgress(100f, true, updater);

        // Returns null instead of an empty list when no channel matched.
        return listNew.size() == 0 ? null : listNew;
    }

}
