/*
 * Keeps electronic programme guide data in SQLite: sources, the channels found in each source, and
 * the programmes of each channel. Channels and programmes carry a deleted flag for soft removal:
 * removeSourceData(false) marks rows, reviveChannel and the restore methods clear the mark, and
 * deleteChannels and deleteOldProgrammes purge rows that are still marked. Most methods use the
 * public database field, so openDatabase must run first. Insert and lookup statements are compiled
 * on first use and kept until closeStatements or closeProgrammeStmt. A source's format and
 * download case are stored as resource strings and mapped to small ints on write and read.
 */
package com.belrivio.pp.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.epg.CatchupSettings;
import com.belrivio.pp.epg.EpgEntry;
import com.belrivio.pp.epg.EpgSource;

import java.util.ArrayList;

public class EpgDatabase extends SQLiteOpenHelper {

    /**
     * Set by openDatabase and cleared by close; infaLogout and infaSetEpg open their own handle
     * instead.
     */
    public SQLiteDatabase database = null;

    /**
     * Cached compiled statements; each is rebound per call and has its bindings cleared after
     * running.
     */
    private SQLiteStatement findDeletedChannelStmt = null;
    private SQLiteStatement restoreChannelStmt = null;
    private SQLiteStatement insertChannelStmt = null;
    private SQLiteStatement insertProgrammeStmt = null;

    /**
     * Clearing sqlite_sequence makes AUTOINCREMENT ids start again from 1 in all three tables.
     */
    public void infaLogout(long mId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM epg_channel");
        db.execSQL("DELETE FROM epg_programme");
        db.execSQL("DELETE FROM epg_source");
        db.execSQL("DELETE FROM sqlite_sequence");
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long infaSetEpg(ContentValues epgData) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.insert("epg_source", null, epgData);
    }

    public EpgDatabase(Context context) {
        // Schema version 3; older files are migrated in onUpgrade.
        super(context, "epg.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Fresh installs get the version 3 schema directly, deleted columns included, and never
        // run onUpgrade.
        database.execSQL("CREATE TABLE epg_source(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id_user TEXT, " +
                "num_pref INTEGER, " +
                "url TEXT, " +
                "format TEXT, " +
                "download_case TEXT, " +
                "shift INTEGER" +
                ")");
        database.execSQL("CREATE TABLE epg_channel(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id_epg_source INTEGER, " +
                "tvg_id TEXT, " +
                "tvg_name TEXT, " +
                "deleted INTEGER" +
                ")");
        database.execSQL("CREATE TABLE epg_programme(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id_epg_channel INTEGER, " +
                "id_epg_source INTEGER, " +
                "title TEXT, " +
                "start INTEGER, " +
                "stop INTEGER, " +
                "category TEXT, " +
                "description TEXT, " +
                "deleted INTEGER" +
                ")");
        // The indexes serve channel lookup by tvg id or name and programme lookup by channel and
        // time range.
        database.execSQL("CREATE INDEX index_epg_channel_1 ON epg_channel(tvg_id)");
        database.execSQL("CREATE INDEX index_epg_channel_2 ON epg_channel(tvg_name)");
        database.execSQL("CREATE INDEX index_epg_programme_1 ON epg_programme(id_epg_channel, start, stop)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // ADD COLUMN leaves existing rows NULL, so they are set to 0 to count as not deleted.
        if(oldVersion < 3 && newVersion >= 3) {
            db.execSQL("ALTER TABLE epg_channel ADD COLUMN deleted INTEGER");
            db.execSQL("ALTER TABLE epg_programme ADD COLUMN deleted INTEGER");
            ContentValues epgCV = new ContentValues();
            epgCV.put("deleted", 0);
            db.update("epg_programme", epgCV, null, null);
            db.update("epg_channel", epgCV, null, null);
        }
        // An upgrade from 1 to 3 runs both blocks: columns first, then the programme index is
        // rebuilt.
        if(oldVersion == 1 && newVersion > 1) {
            db.execSQL("DROP INDEX IF EXISTS index_epg_programme_1");
            db.execSQL("CREATE INDEX index_epg_programme_1 ON epg_programme(id_epg_channel, start, stop)");
        }
    }

    /**
     * Returns the new row id when inserting, but the count of changed rows when update is true.
     */
    private long saveSource(EpgSource s, boolean update) {
        ContentValues cvSource = new ContentValues();
        cvSource.put("id_user", s.userId);
        cvSource.put("num_pref", s.numPref);
        cvSource.put("url", s.url);
        // Format 2 is stored as the jtv string; every other value is stored as xmltv.
        cvSource.put("format", (s.format == 2)
                ? MainActivity.appContext.getString(R.string.epg_format_value_jtv)
                : MainActivity.appContext.getString(R.string.epg_format_value_xmltv));
        // Cases 2, 3 and 4 map to each update, daily and weekly; any other value is stored as
        // download if no data, which reads back as 1.
        cvSource.put("download_case",
                (s.downloadCase == 2)
                        ? MainActivity.appContext.getString(R.string.epg_download_at_each_update_value)
                        : (s.downloadCase == 3)
                        ? MainActivity.appContext.getString(R.string.epg_download_once_a_day_value)
                        : (s.downloadCase == 4)
                        ? MainActivity.appContext.getString(R.string.epg_download_once_a_week_value)
                        : MainActivity.appContext.getString(R.string.epg_download_if_no_data_value));
        cvSource.put("shift", s.shift);
        if(update) {
            // Matches by s.id, so the source must already carry its row id.
            return database.update("epg_source", cvSource, "id=" + s.id, null);
        }
        else {
            return database.insert("epg_source", null, cvSource);
        }
    }

    /**
     * Inserts a live channel (deleted=0); null names are bound as SQL NULL.
     */
    private long insertChannel(long sourceId, CatchupSettings ch) {
        if(insertChannelStmt == null)
            insertChannelStmt = database.compileStatement("INSERT INTO epg_channel (id_epg_source, tvg_id, tvg_name, deleted) VALUES(?, ?, ?, 0)");
        insertChannelStmt.bindLong(1, sourceId);
        if(ch.tvgId == null)
            insertChannelStmt.bindNull(2);
        else
            insertChannelStmt.bindString(2, ch.tvgId);
        if(ch.tvgName == null)
            insertChannelStmt.bindNull(3);
        else
            insertChannelStmt.bindString(3, ch.tvgName);
        // executeInsert returns the new row id, or -1 on failure.
        long res = insertChannelStmt.executeInsert();
        insertChannelStmt.clearBindings();
        return res;
    }

    /**
     * Same pattern as insertChannel; start and stop are compared with System.currentTimeMillis in
     * isSourceFresh, so they are epoch milliseconds.
     */
    public long insertProgramme(long channelId, long sourceId, EpgEntry p) {
        if(insertProgrammeStmt == null)
            insertProgrammeStmt = database.compileStatement("INSERT INTO epg_programme (id_epg_channel, id_epg_source, title, start, stop, category, description, deleted) VALUES(?, ?, ?, ?, ?, ?, ?, 0)");
        insertProgrammeStmt.bindLong(1, channelId);
        insertProgrammeStmt.bindLong(2, sourceId);
        if(p.title == null)
            insertProgrammeStmt.bindNull(3);
        else
            insertProgrammeStmt.bindString(3, p.title);
        insertProgrammeStmt.bindLong(4, p.start);
        insertProgrammeStmt.bindLong(5, p.stop);
        if(p.category == null)
            insertProgrammeStmt.bindNull(6);
        else
            insertProgrammeStmt.bindString(6, p.category);
        if(p.description == null)
            insertProgrammeStmt.bindNull(7);
        else
            insertProgrammeStmt.bindString(7, p.description);
        long res = insertProgrammeStmt.executeInsert();
        insertProgrammeStmt.clearBindings();
        return res;
    }

    /**
     * Returns an id either way: a soft-deleted channel with the same source and names is marked
     * live again, so its programme rows keep their link; if none exists, a new channel is
     * inserted.
     */
    public long reviveChannel(long sourceId, CatchupSettings ch) {
        long channelId;
        if(findDeletedChannelStmt == null)
            findDeletedChannelStmt = database.compileStatement("SELECT id FROM epg_channel WHERE id_epg_source=? AND tvg_id=? AND tvg_name=? AND deleted=1 LIMIT 1");
        findDeletedChannelStmt.bindLong(1, sourceId);
        if(ch.tvgId == null)
            findDeletedChannelStmt.bindNull(2);
        else
            findDeletedChannelStmt.bindString(2, ch.tvgId);
        if(ch.tvgName == null)
            findDeletedChannelStmt.bindNull(3);
        else
            findDeletedChannelStmt.bindString(3, ch.tvgName);
        try {
            channelId = findDeletedChannelStmt.simpleQueryForLong();
        }
        catch(SQLiteDoneException ignored) {
            findDeletedChannelStmt.clearBindings();
            return insertChannel(sourceId, ch);
        }

        findDeletedChannelStmt.clearBindings();
        if(restoreChannelStmt == null)
            restoreChannelStmt = database.compileStatement("UPDATE epg_channel SET deleted=0 WHERE id=?");
        restoreChannelStmt.bindLong(1, channelId);
        restoreChannelStmt.executeUpdateDelete();
        restoreChannelStmt.clearBindings();
        return channelId;
    }

    public long addSource(EpgSource s) {
        return saveSource(s, false);
    }

    /**
     * selection 1 keeps num_pref 0, 2 keeps positive values, 3 keeps non-negative values, 4 keeps
     * -1, and any other value applies no filter.
     */
    public ArrayList<EpgSource> listSources(int selection) {
        String query = "SELECT id, id_user, num_pref, url, format, download_case, shift FROM epg_source";
        if (selection == 2)
            query += " WHERE num_pref>0";
        else if (selection == 1)
            query += " WHERE num_pref=0";
        else if (selection == 3)
            query += " WHERE num_pref>=0";
        else if (selection == 4)
            query += " WHERE num_pref=-1";
        // id_user is TEXT, so ties sort as strings: "10" comes before "2".
        query += " ORDER BY num_pref, id_user";
        ArrayList<EpgSource> result = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return result;
        }
        do {
            EpgSource epg = new EpgSource();
            epg.id = cursor.getLong(0);
            epg.userId = cursor.getString(1);
            epg.numPref = cursor.getInt(2);
            epg.url = cursor.getString(3);
            // Any stored string other than the jtv value reads back as format 1.
            epg.format = MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(cursor.getString(4)) ? 2 : 1;
            epg.downloadCase = MainActivity.appContext.getString(R.string.epg_download_at_each_update_value).equals(cursor.getString(5)) ? 2 : MainActivity.appContext.getString(R.string.epg_download_once_a_day_value).equals(cursor.getString(5)) ? 3 : MainActivity.appContext.getString(R.string.epg_download_once_a_week_value).equals(cursor.getString(5)) ? 4 : 1;
            epg.shift = cursor.getInt(6);
            result.add(epg);
        } while(cursor.moveToNext());
        cursor.close();
        return result;
    }

    public void openDatabase() {
        database = getWritableDatabase();
    }

    /**
     * Programmes and channels are removed for good before the source row itself.
     */
    public void deleteSource(long sourceId) {
        removeSourceData(sourceId, true);
        database.delete("epg_source", "id=" + sourceId, null);
    }

    /**
     * Only soft-deleted rows go. AND binds tighter than OR, so a row goes if it starts before
     * cutoff or lies wholly within rangeStart..rangeEnd. Example with cutoff 1000 and range
     * 5000..9000: start 500 goes, start 6000 stop 8000 goes, start 6000 stop 9500 stays.
     */
    public void deleteOldProgrammes(long sourceId, long cutoff, long rangeStart, long rangeEnd) {
        database.delete("epg_programme", "id_epg_source=" + sourceId + " AND (start<" + cutoff + " OR start>=" + rangeStart + " AND stop<=" + rangeEnd + ") AND deleted=1", null);
        // Also purges marked programmes whose channel row no longer exists, such as after
        // deleteChannels.
        database.delete("epg_programme", "id_epg_source=" + sourceId + " AND NOT id_epg_channel IN (SELECT id FROM epg_channel) AND deleted=1", null);
    }

    /**
     * forever deletes the rows; otherwise they are marked deleted=1 so they can be restored or
     * purged later.
     */
    public void removeSourceData(long sourceId, boolean forever) {
        if (forever) {
            database.delete("epg_programme", "id_epg_source=" + sourceId, null);
            database.delete("epg_channel", "id_epg_source=" + sourceId, null);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("deleted", 1);
            database.update("epg_programme", cv, "id_epg_source=" + sourceId, null);
            database.update("epg_channel", cv, "id_epg_source=" + sourceId, null);
        }
    }

    public long updateSource(EpgSource s) {
        return saveSource(s, true);
    }

    /**
     * Reads pref_key_epg_1, pref_key_epg_2 and so on, stopping at the first missing number. Each
     * value is split on ';' with limit -1, so trailing empty fields are kept. Field 0 is the url,
     * field 1 the format and field 3 the shift, while field 2 is skipped. Example: "a;b;c;5" gives
     * url a, xmltv unless b equals the jtv string, and shift 5. Each key is removed once its
     * source is added, and addSource needs openDatabase first.
     */
    public void migrateLegacyPrefs() {
        int sourceNumber = 1;
        String prefKey;

        while (MainActivity.prefs.contains(prefKey = "pref_key_epg_" + sourceNumber)) {
            String prefValue = MainActivity.prefs.getString(prefKey, null);
            // A key holding a null value is left in place, and numbering carries on.
            if (prefValue != null) {
                EpgSource epg = new EpgSource();
                epg.userId = Integer.toString(sourceNumber);
                epg.numPref = sourceNumber;
                String[] parts = prefValue.split(";", -1);
                if (parts.length > 0)
                    epg.url = parts[0];
                if (parts.length > 1)
                    epg.format = MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(parts[1]) ? 2 : 1;
                if (parts.length > 3) {
                    try {
                        // A non-numeric shift keeps the EpgSource default.
                        epg.shift = Integer.parseInt(parts[3]);
                    } catch (Exception ignored) {
                    }
                }
                addSource(epg);
                SharedPreferences.Editor e = MainActivity.prefs.edit();
                e.remove(prefKey);
                e.apply();
            }
            ++sourceNumber;
        }
    }

    public void restoreProgrammes(long sourceId) {
        ContentValues cv = new ContentValues();
        cv.put("deleted", 0);
        database.update("epg_programme", cv, "id_epg_source=" + sourceId, null);
    }

    /**
     * Nulling the fields lets the lazy compile build new statements on next use;
     * insertProgrammeStmt is closed separately by closeProgrammeStmt.
     */
    public void closeStatements() {
        if(findDeletedChannelStmt != null) {
            findDeletedChannelStmt.close();
            findDeletedChannelStmt = null;
        }
        if(restoreChannelStmt != null) {
            restoreChannelStmt.close();
            restoreChannelStmt = null;
        }
        if(insertChannelStmt != null) {
            insertChannelStmt.close();
            insertChannelStmt = null;
        }
    }

    /**
     * Purges only channels still marked deleted.
     */
    public void deleteChannels(long sourceId) {
        database.delete("epg_channel", "id_epg_source=" + sourceId + " AND deleted=1", null);
    }

    /**
     * Fresh means the latest programme ends after now minus shift hours. Example: with shift 2, a
     * source is fresh while some programme stops later than two hours ago. With no programmes, MAX
     * gives NULL, read as 0, so the source is not fresh.
     */
    public boolean isSourceFresh(EpgSource epg) {
        boolean fresh = false;
        Cursor cursor = database.rawQuery("SELECT MAX(stop) FROM epg_programme WHERE id_epg_source=" + epg.id, null);
        if(!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        fresh = cursor.getLong(0) > System.currentTimeMillis() - epg.shift * 60 * 60 * 1000;
        cursor.close();
        return fresh;
    }

    @Override
    public synchronized void close() {
        database.close();
        database = null;
        super.close();
    }

    public void closeProgrammeStmt() {
        if(insertProgrammeStmt != null) {
            insertProgrammeStmt.close();
            insertProgrammeStmt = null;
        }
    }

    /**
     * Restores only channels; restoreProgrammes does the same for programme rows.
     */
    public void restoreChannels(long sourceId) {
        ContentValues cv = new ContentValues();
        cv.put("deleted", 0);
        database.update("epg_channel", cv, "id_epg_source=" + sourceId, null);
    }
}
