/*
 * Stores analytics event rows in four tables, table_priority_0, _10, _20 and _30, of one SQLite
 * database and reads them back in upload batches. insertData picks the table from the event's
 * priority in the event config store. Before each insert, clearStrategy checks the used size of
 * the database and, past the limit, deletes a block of the oldest ids from the first non-empty
 * table, starting at table_priority_0 and going no higher than the event's own table. queryData
 * turns rows in an id window starting at the table's first id into JSON records with a byte
 * separator, and uploadSuccessDeleteData deletes a window measured the same way. All methods share
 * one cached writable handle.
 */
package com.mivarex.analyticssdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mivarex.analyticssdk.entity.EventConfigEntity;
import com.mivarex.analyticssdk.utils.SharedPreferencesUtils;
import com.mivarex.bssf.common.util.LogUtil;

import java.io.File;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsDatabaseManager {
    public static final String TAG = "AnalyticsDatabaseManager";
    public static final String NO_UPLOAD = "no_data_noUpload";
    /**
     * Width of the id window read per batch by queryData; it bounds ids rather than rows, so gaps
     * left by deletes make a batch smaller.
     */
    public static final long EACH_UPLOAD_DATA_LINES = 3000L;
    private AnalyticsDatabaseHelper mSqlHelper;
    /**
     * Limit in MB that needClearData compares against the used part of the database file.
     */
    private float mDbMaxSize = 10.0f;
    /**
     * Number of ids past a table's first id that one clearing pass removes; e.g. first id 501
     * deletes ids below 2501.
     */
    private long mDeleteRows = 2000L;
    /**
     * Static so the singleton's constructor can read the context that getInstance stores just
     * before the holder is touched.
     */
    private static Context mContext;
    private String mDbPath;
    private SQLiteDatabase mDatabase;

    /**
     * mContext must be assigned before the holder is read, because the holder's class
     * initialisation runs the constructor, which needs mContext; only the first call's context
     * reaches the helper.
     */
    public static AnalyticsDatabaseManager getInstance(Context context) {
        mContext = context.getApplicationContext();
        return AnalyticsSdkDatabaseHolder.mInstance;
    }

    private AnalyticsDatabaseManager() {
        mSqlHelper = new AnalyticsDatabaseHelper(mContext);
    }

    /**
     * The JVM initialises this holder once, on first access, so the instance is created lazily and
     * only once.
     */
    private static final class AnalyticsSdkDatabaseHolder {
        private static AnalyticsDatabaseManager mInstance = new AnalyticsDatabaseManager();
    }

    /**
     * Works on a copy of the given values, or an empty set for null, and inserts it inside one
     * transaction together with any space clearing it triggers.
     */
    public void insertData(ContentValues values) {
        if (values != null) {
            values = new ContentValues(values);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase database = getWriteDatabase();
        database.beginTransaction();

        String TABLE_NAME = "";
        String configVersion = SharedPreferencesUtils.getString(mContext, "config_version", "");
        // event_id must be present: getAsLong returns a Long, and unboxing it here needs a
        // non-null value.
        long eventId = values.getAsLong("event_id");

        String logContent = "CONFIG_VERSION = " + configVersion;
        LogUtil.d(TAG, logContent);

        logContent = "THREAD = " + Thread.currentThread().getName();
        LogUtil.d(TAG, logContent);

        // Without a config version or event id, events go to the priority 10 table
        if (TextUtils.isEmpty(configVersion) || eventId == 0l) {
            clearStrategy(10, database);
            database.insert("table_priority_10", null, values);
            database.setTransactionSuccessful();
            database.endTransaction();
            return;
        }


        // Events missing from the config store are logged and dropped, with no clearing and no
        // insert, but the transaction below still ends normally.
        EventConfigEntity configEntity = EventConfigDatabaseManager.getInstance(mContext).getEventEntity(eventId);
        if (configEntity != null) {
            // Only priorities 0, 10, 20 and 30 map to a table; any other value leaves TABLE_NAME
            // empty, so nothing is cleared or inserted.
            switch (configEntity.priority) {
                case 0:
                    clearStrategy(0, database);
                    TABLE_NAME = "table_priority_0";
                    break;
                case 10:
                    clearStrategy(10, database);
                    TABLE_NAME = "table_priority_10";
                    break;
                case 20:
                    clearStrategy(20, database);
                    TABLE_NAME = "table_priority_20";
                    break;
                case 30:
                    clearStrategy(30, database);
                    TABLE_NAME = "table_priority_30";
                    break;
            }

            if (!TextUtils.isEmpty(TABLE_NAME)) {
                database.insert(TABLE_NAME, null, values);
            }

        } else {
            logContent = "eventId " + eventId + " not in config, discard.";
            LogUtil.d(TAG, logContent);
        }
        database.setTransactionSuccessful();
        database.endTransaction();

    }

    /**
     * Deletes every row whose id is below the first id plus the given count, the same bound
     * queryData uses; e.g. first id 120 and id 3000 removes ids up to 3119, and the deleted row
     * count is returned.
     */
    public int uploadSuccessDeleteData(String TABLE_NAME, long id) {
        SQLiteDatabase database = getWriteDatabase();
        long firstIdNum = getTableFirstIndex(database, TABLE_NAME);
        int result;
        database.beginTransaction();
        result = database.delete(TABLE_NAME, "id<?", new String[]{(firstIdNum + id) + ""});
        database.setTransactionSuccessful();
        database.endTransaction();
        return result;
    }

    private void deleteData(String TABLE_NAME, long minId, SQLiteDatabase database) {
        // Runs inside the transaction of the calling insertData, so the delete commits together
        // with the new row.
        database.delete(TABLE_NAME, "id<?", new String[]{(minId + mDeleteRows) + ""});
    }

    // When the database is too large, drop the oldest rows from the lowest priority table
    // that has data, never going above the given priority.
    private void clearStrategy(int priority, SQLiteDatabase database) {
        // Nothing is deleted while the used size stays at or below the limit.
        if (!needClearData(database)) return;
        long minId;
        switch (priority) {
            case 0:
                minId = getTableFirstIndex(database, "table_priority_0");
                // A first id of 0 means the query returned no row, so this table has nothing to
                // remove.
                if (minId > 0) {
                    deleteData("table_priority_0", minId, database);
                }
                break;
            case 10:
                // Each higher case repeats this chain: table_priority_0 first, then each next
                // table up to the event's own, and at most one table loses rows per call.
                minId = getTableFirstIndex(database, "table_priority_0");
                if (minId > 0) {
                    deleteData("table_priority_0", minId, database);
                } else {
                    minId = getTableFirstIndex(database, "table_priority_10");
                    if (minId > 0) {
                        deleteData("table_priority_10", minId, database);
                    }
                }
                break;
            case 20:
                minId = getTableFirstIndex(database, "table_priority_0");
                if (minId > 0) {
                    deleteData("table_priority_0", minId, database);
                } else {
                    minId = getTableFirstIndex(database, "table_priority_10");
                    if (minId > 0) {
                        deleteData("table_priority_10", minId, database);
                    } else {
                        minId = getTableFirstIndex(database, "table_priority_20");
                        if (minId > 0) {
                            deleteData("table_priority_20", minId, database);
                        }
                    }
                }
                break;
            case 30:
                minId = getTableFirstIndex(database, "table_priority_0");
                if (minId > 0) {
                    deleteData("table_priority_0", minId, database);
                } else {
                    minId = getTableFirstIndex(database, "table_priority_10");
                    if (minId > 0) {

                        deleteData("table_priority_10", minId, database);
                    } else {
                        minId = getTableFirstIndex(database, "table_priority_20");
                        if (minId > 0) {

                            deleteData("table_priority_20", minId, database);
                        } else {
                            minId = getTableFirstIndex(database, "table_priority_30");
                            if (minId > 0) {
                                deleteData("table_priority_30", minId, database);
                            }

                        }
                    }
                }
                break;
        }


    }

    private boolean needClearData(SQLiteDatabase database) {
        // The default limit is 10 MB. Free pages left by deletes are not counted as used.
        long freeBytes = DatabaseUtils.longForQuery(database, "PRAGMA freelist_count", null) * database.getPageSize();
        // Example: a 12 MB file with 512 free pages of 4096 bytes has 2 MB free, so 10 MB is used
        // and 10 > 10 is false; no rows are deleted.
        return getDbSize(database) - freeBytes / 1048576f > mDbMaxSize;
    }

    /**
     * Counts rows by reading every id and taking the cursor's count; an empty name falls back to
     * table_priority_10, and the name is placed directly into the SQL.
     */
    public long getTableDataCount(String TABLE_NAME) {
        if (TextUtils.isEmpty(TABLE_NAME)) {
            TABLE_NAME = "table_priority_10";
        }
        SQLiteDatabase database = getWriteDatabase();
        long size;
        String SQL = String.format("select id from %s", new Object[]{TABLE_NAME});
        database.beginTransaction();
        Cursor cursor = database.rawQuery(SQL, null);
        size = cursor.getCount();
        database.setTransactionSuccessful();
        database.endTransaction();
        cursorClose(cursor);
        return size;
    }

    /**
     * Returns the id of the first row the query yields, or 0 when the table is empty; a null
     * database falls back to the shared handle, and the transaction nests inside any transaction
     * the caller has open.
     */
    public long getTableFirstIndex(SQLiteDatabase database, String TABLE_NAME) {
        if (TextUtils.isEmpty(TABLE_NAME)) {
            TABLE_NAME = "table_priority_10";
        }
        if (database == null) {
            database = getWriteDatabase();
        }
        long firstId = 0l;
        String SQL = String.format("select id from %s", new Object[]{TABLE_NAME});
        database.beginTransaction();
        Cursor cursor = database.rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            firstId = cursor.getLong(cursor.getColumnIndex("id"));
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        cursorClose(cursor);
        return firstId;
    }

    public byte[] queryData(String TABLE_NAME) {
        SQLiteDatabase database = getWriteDatabase();

        long firstIdNum = getTableFirstIndex(database, TABLE_NAME);
        // The window is defined by ids; e.g. first id 501 selects ids 501 through 3500.
        String SQL = String.format("select * from %s where id < %d", new Object[]{TABLE_NAME, firstIdNum + EACH_UPLOAD_DATA_LINES});
        database.beginTransaction();
        Cursor cursor;
        try {
            cursor = database.rawQuery(SQL, null);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            return null;
        }

        byte[] result = null;
        // An empty window leaves result null.
        if (cursor.getCount() > 0) {
            int totalBytes = 0;
            // Separator written after each JSON record
            byte[] breakSymbol = new byte[]{0x01, 0x02, 0x03, 0x02, 0x01};
            List<byte[]> contentList = new ArrayList<>();
            // One JSONObject is reused, and every row puts the same ten keys, so each serialised
            // record holds only the current row's values.
            JSONObject contentJsonObject = new JSONObject();
            while (cursor.moveToNext()) {
                long event_id = cursor.getLong(cursor.getColumnIndex("event_id"));
                String event_alias = cursor.getString(cursor.getColumnIndex("events_alias"));
                String pkg = cursor.getString(cursor.getColumnIndex("package"));
                String start_ts = cursor.getString(cursor.getColumnIndex("start_ts"));
                String end_ts = cursor.getString(cursor.getColumnIndex("end_ts"));
                // Empty timestamps become "0" so that parseLong does not throw on them.
                start_ts = TextUtils.isEmpty(start_ts) ? "0" : start_ts;
                long start_ts_l = Long.parseLong(start_ts);
                end_ts = TextUtils.isEmpty(end_ts) ? "0" : end_ts;
                long end_ts_l = Long.parseLong(end_ts);
                String app_version_name = cursor.getString(cursor.getColumnIndex("app_version_name"));
                int app_version_code = cursor.getInt(cursor.getColumnIndex("app_version_code"));
                String app_channel = cursor.getString(cursor.getColumnIndex("app_channel"));
                String network_type = cursor.getString(cursor.getColumnIndex("network_type"));
                String content = cursor.getString(cursor.getColumnIndex("content"));

                try {
                    contentJsonObject.put("event_id", event_id);
                    contentJsonObject.put("events_alias", event_alias);
                    contentJsonObject.put("package", pkg);
                    contentJsonObject.put("start_ts", start_ts_l);
                    contentJsonObject.put("end_ts", end_ts_l);
                    contentJsonObject.put("app_version_name", app_version_name);
                    contentJsonObject.put("app_version_code", app_version_code);
                    contentJsonObject.put("app_channel", app_channel);
                    contentJsonObject.put("network_type", network_type);
                    contentJsonObject.put("content", content);
                    // String.getBytes uses the platform default charset, which is UTF-8 on
                    // Android.
                    byte[] contentByteArray = contentJsonObject.toString().getBytes();
                    totalBytes += contentByteArray.length;
                    contentList.add(contentByteArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Room for each record plus one 5-byte separator per cursor row; e.g. two records of
            // 100 and 80 bytes give 180 + 10 = 190 bytes.
            ByteBuffer bb = ByteBuffer.allocate(totalBytes + cursor.getCount() * breakSymbol.length);
            for (byte[] item : contentList) {
                bb.put(item);
                bb.put(breakSymbol);
            }
            // array() returns the whole backing array, which is the allocated size above.
            result = bb.array();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        cursorClose(cursor);

        return result;
    }

    private void cursorClose(Cursor cursor) {
        if (null != cursor) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls share one handle; this class never closes it.
     */
    private synchronized SQLiteDatabase getWriteDatabase() {
        if (mDatabase == null) {
            mDatabase = mSqlHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    // Database file size in MB
    private float getDbSize(SQLiteDatabase database) {
        float returnMb = 0.0f;
        // The path is read from the first database passed in and cached for later calls.
        if (TextUtils.isEmpty(mDbPath)) {
            mDbPath = database.getPath();
        }
        try {
            File dbFile = new File(mDbPath);
            if (dbFile.exists() && dbFile.isFile()) {
                float len = dbFile.length();
                // The byte length is converted to MB and rounded half up to four decimals; e.g.
                // 5,242,880 bytes gives 5.0000.
                returnMb = new BigDecimal(len / 1048576).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();
            } else {
                LogUtil.d(TAG, "file doesn't exist or is not a file");
            }
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage());
        }
        // Returns 0 when the file is missing or cannot be read, so needClearData then sees the
        // size as not exceeding the limit.
        return returnMb;
    }

}
