/*
 * Downloads the event config as JSON through UploadInfoRunnable.request and turns each entry of
 * its events array into an event_configs row. It then replaces the whole table and saves
 * config_version in shared preferences. The saved version is the only state kept between runs:
 * when it is set and force is false, run returns without a request. A network or parse failure
 * before the write is logged and leaves the table untouched.
 */
package com.mivarex.analyticssdk.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.mivarex.analyticssdk.database.EventConfigDatabaseManager;
import com.mivarex.analyticssdk.utils.SharedPreferencesUtils;
import com.mivarex.bssf.common.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the event config (priority and agreement flag of each event) from the analytics cloud
 * into event_configs, and keeps its version. Without force, a config already held is kept.
 */
public class UpdateConfigRunnable implements Runnable {
    private static final String TAG = "Bssf.UpdateConfig";
    private final Context mContext;
    private final boolean mForce;

    public UpdateConfigRunnable(Context context, boolean force) {
        // The application context is kept so the runnable, which may run later on a pool thread,
        // does not hold a shorter-lived context.
        mContext = context.getApplicationContext();
        mForce = force;
    }

    @Override
    public void run() {
        String version = SharedPreferencesUtils.getString(mContext, "config_version", "");
        // An empty stored version counts as none, so a first run fetches even with force false;
        // with force true the fetch always happens.
        if (!mForce && !TextUtils.isEmpty(version)) {
            return;
        }
        try {
            // A null body makes request issue a GET.
            JSONObject config = new JSONObject(UploadInfoRunnable.request(
                    "config?package=" + mContext.getPackageName(), null));
            JSONArray events = config.getJSONArray("events");
            List<ContentValues> rows = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                ContentValues row = new ContentValues();
                row.put("event_id", event.getLong("event_id"));
                // optBoolean gives false when ignore is absent, so such events get 0. event_id and
                // priority are required: a missing one throws and ends the update before anything
                // is written.
                row.put("ignore", event.optBoolean("ignore") ? 1 : 0);
                row.put("priority", event.getInt("priority"));
                rows.add(row);
            }
            EventConfigDatabaseManager manager = EventConfigDatabaseManager.getInstance(mContext);
            // Deleting and then inserting replaces every row, so events dropped from the cloud
            // config vanish; the table is empty between the two calls.
            manager.deleteTable("event_configs");
            manager.insertCommonRecords("event_configs", rows);
            // The version is saved only after the rows are in, so a later run without force can
            // rely on the table already matching it.
            SharedPreferencesUtils.saveString(mContext, "config_version", config.getString("config_version"));
            LogUtil.d(TAG, "config " + config.getString("config_version") + ": " + rows.size() + " events");
        } catch (IOException | JSONException e) {
            LogUtil.e(TAG, "config update failed: " + e);
        }
    }
}
