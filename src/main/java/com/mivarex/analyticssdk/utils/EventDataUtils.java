/*
 * Builds and stores analytics events, and empties the four priority tables. onEvent checks
 * BsAnalyticsConfigure first and consults EventConfigDatabaseManager only when the user agreement
 * is missing. It then fills one ContentValues row with times, app version, network and channel,
 * and passes it to AnalyticsDatabaseManager.insertData. clearTrackData empties each table by
 * passing its row count to uploadSuccessDeleteData.
 */
package com.mivarex.analyticssdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivarex.analyticssdk.BsAnalyticsConfigure;
import com.mivarex.analyticssdk.database.AnalyticsDatabaseManager;
import com.mivarex.analyticssdk.database.EventConfigDatabaseManager;
import com.mivarex.analyticssdk.entity.EventConfigEntity;
import com.mivarex.bssf.common.util.LogUtil;

public class EventDataUtils {
    private static final String TAG = "Bssf.EventDataUtils";
    /**
     * These are the same four tables that UploadInfoRunnable names from priorities 0, 10, 20 and
     * 30.
     */
    private static final String[] TABLES = {"table_priority_0", "table_priority_10", "table_priority_20", "table_priority_30"};

    /**
     * Stores one event. Nothing is recorded while tracking is off, nor without the user agreement
     * unless the event's config says it may ignore it. optValue, when not -1, is the start time.
     */
    public static void onEvent(Context context, long eventId, String type, String optKey, long optValue) {
        BsAnalyticsConfigure configure = BsAnalyticsConfigure.getInstance(context);
        if (!configure.isTrackEnable()) {
            return;
        }
        if (!configure.isHasUserProtocal()) {
            EventConfigEntity config = EventConfigDatabaseManager.getInstance(context).getEventEntity(eventId);
            // An event with no config row is dropped too, so until a config has been fetched,
            // every event is refused while the agreement is missing.
            if (config == null || !config.ignore_agreement) {
                LogUtil.d(TAG, "no user agreement, event " + eventId + " dropped");
                return;
            }
        }
        // One timestamp feeds both times. With optValue -1, start_ts and end_ts are equal; with
        // optValue 5000 and now 8000, the row spans 3000 ms.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("events_alias", type);
        // Both times are stored as decimal strings, not as numbers.
        values.put("start_ts", String.valueOf(optValue == -1 ? now : optValue));
        values.put("end_ts", String.valueOf(now));
        values.put("content", optKey);
        try {
            // If the package cannot be found, the version columns are left out and the row is
            // still stored.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = configure.getUploadAppVersion();
            // A configured upload version name wins over the installed one, while the version code
            // is read from the package.
            values.put("app_version_name", versionName != null ? versionName : info.versionName);
            values.put("app_version_code", info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        values.put("network_type", networkType(context));
        values.put("app_channel", configure.getAppid());
        values.put("package", context.getPackageName());
        AnalyticsDatabaseManager.getInstance(context).insertData(values);
    }

    private static String networkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // For example, an active Wi-Fi connection gives WIFI, and no network or a disconnected one
        // gives none.
        return info == null || !info.isConnected() ? "none" : info.getTypeName();
    }

    public static void clearTrackData(Context context) {
        AnalyticsDatabaseManager manager = AnalyticsDatabaseManager.getInstance(context);
        for (String table : TABLES) {
            // Passing the full row count deletes as many rows as the table holds, through the same
            // call an upload makes for its accepted rows.
            manager.uploadSuccessDeleteData(table, manager.getTableDataCount(table));
        }
    }
}
