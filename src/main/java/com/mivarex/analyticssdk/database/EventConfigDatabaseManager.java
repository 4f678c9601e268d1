/*
 * Gives access to the event configuration database through one lazily created manager that holds a
 * single writable handle. Each access method opens the handle on first use, and only
 * closeCommonDatabase releases it. The single-row insert and delete helpers and getEventEntity
 * catch and log SQL errors instead of throwing them. insertCommonRecords wraps a batch in one
 * transaction, and getEventEntity maps an event_configs row to the EventConfigEntity that the
 * analytics writer uses to choose a priority table.
 */
package com.mivarex.analyticssdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivarex.analyticssdk.entity.EventConfigEntity;
import com.mivarex.bssf.common.util.LogUtil;

import java.util.List;

public class EventConfigDatabaseManager {

    private static final String TAG = "EventConfigDatabaseManager";

    private Context mContext;
    private EventConfigDatabaseHelper mEventConfigDatabaseHelper;
    private SQLiteDatabase mCommonDatabase;

    /**
     * Created once by getInstance, always from an application context.
     */
    private static EventConfigDatabaseManager mInstance = null;

    private EventConfigDatabaseManager(Context context) {
        mContext = context;
        if (mEventConfigDatabaseHelper == null) {
            mEventConfigDatabaseHelper = new EventConfigDatabaseHelper(mContext);
        }
    }

    /**
     * 数据库的单例模式
     */
    public static EventConfigDatabaseManager getInstance(Context context) {
        // Double-checked creation: only the first caller's context is used, converted to its
        // application context, and later contexts are ignored.
        if (mInstance == null) {
            synchronized (EventConfigDatabaseManager.class) {
                if (mInstance == null) {
                    mInstance = new EventConfigDatabaseManager(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * 打开
     */
    public SQLiteDatabase openCommonDatabase() {
        if (null == mCommonDatabase) {
            mCommonDatabase = mEventConfigDatabaseHelper.getWritableDatabase();
        }
        return mCommonDatabase;
    }

    /**
     * 关闭
     */
    public void closeCommonDatabase() {
        if (null != mCommonDatabase) {
            mCommonDatabase.close();
            // Resetting the field makes the next access reopen the database through the helper.
            mCommonDatabase = null;
        }
    }

    /**
     * 插入新的单记录纪录，不保证线程安全
     */
    public void insertACommonRecord(String tableName, ContentValues value) {
        // Null values are ignored, and insert exceptions are logged rather than thrown.
        if (value == null) {
            return;
        }
        if (null == mCommonDatabase) {
            mCommonDatabase = mEventConfigDatabaseHelper.getWritableDatabase();
        }
        try {
            mCommonDatabase.insert(tableName, null, value);
        } catch (Exception e) {
            LogUtil.e(TAG, "insert a common record exception:" + e);
        }
    }

    /**
     * 删除一个通用单记录纪录 ，不保证线程安全
     */
    public void deleteACommonRecord(String tableName, int eventId) {
        if (null == mCommonDatabase) {
            mCommonDatabase = mEventConfigDatabaseHelper.getWritableDatabase();
        }
        try {
            // Removes every row whose event_id equals the given id, which is passed as a string
            // argument.
            mCommonDatabase.delete(tableName, "event_id=?", new String[]{eventId + ""});
        } catch (Exception e) {
            LogUtil.e(TAG, "delete a common record exception:" + e);
        }
    }

    /**
     * 在一个事务中批量插入记录
     */
    public void insertCommonRecords(String tableName, List<ContentValues> values) {
        if (null == mCommonDatabase) {
            mCommonDatabase = mEventConfigDatabaseHelper.getWritableDatabase();
        }
        // All or nothing: an exception, including one from a null list, skips
        // setTransactionSuccessful, and endTransaction then rolls back the whole batch.
        mCommonDatabase.beginTransaction();
        try {
            for (ContentValues value : values) {
                mCommonDatabase.insert(tableName, null, value);
            }
            mCommonDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e(TAG, "insert common records exception:" + e);
        } finally {
            mCommonDatabase.endTransaction();
        }
    }

    public void deleteTable(String tableName) {
        if (null == mCommonDatabase) {
            mCommonDatabase = mEventConfigDatabaseHelper.getWritableDatabase();
        }
        // Empties the table but keeps its definition, and only when sqlite_master lists it; the
        // name is concatenated into the SQL.
        if (tabIsExist(tableName)) {
            String sql = "DELETE FROM " + tableName + ";";
            mCommonDatabase.execSQL(sql);
        }
    }

    public boolean tabIsExist(String tabName) {
        if (null == mCommonDatabase) {
            mCommonDatabase = mEventConfigDatabaseHelper.getWritableDatabase();
        }
        boolean result = false;
        if (tabName == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            // Looks the trimmed name up among table entries; any exception leaves the result
            // false.
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
            cursor = mCommonDatabase.rawQuery(sql, new String[]{tabName.trim()});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
            cursorClose(cursor);
        } catch (Exception e) {
            cursorClose(cursor);
        }
        return result;
    }

    public EventConfigEntity getEventEntity(long eventId) {
        if (null == mCommonDatabase) {
            mCommonDatabase = mEventConfigDatabaseHelper.getWritableDatabase();
        }
        EventConfigEntity configEntity = null;
        Cursor cursor = null;
        try {
            cursor = mCommonDatabase.query("event_configs", null, "event_id=?", new String[]{eventId + ""}, null, null, null);

            // Only the first matching row is read; an ignore column value of 1 becomes true, and
            // any other value becomes false.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToNext();
                configEntity = new EventConfigEntity();
                configEntity.event_id = cursor.getLong(cursor.getColumnIndex("event_id"));
                configEntity.ignore_agreement = cursor.getInt(cursor.getColumnIndex("ignore")) == 1;
                configEntity.priority = cursor.getInt(cursor.getColumnIndex("priority"));
            }
        } catch (Exception err) {
            LogUtil.e(TAG, "getEventEntity Exception: " + err);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null when no row matches or the query failed.
        return configEntity;
    }

    private void cursorClose(Cursor cursor) {
        if (null != cursor) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

}
