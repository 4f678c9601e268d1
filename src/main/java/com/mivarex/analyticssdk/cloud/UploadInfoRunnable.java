/*
 * run reads the whole table for its priority as one byte array and posts it through request. The
 * reply's accepted count is used both as the number of rows to delete and as the amount added to
 * today's count in CommonUtils. request is the shared HTTP helper, also used by
 * UpdateConfigRunnable. It sends a POST when given a body and a GET otherwise, and returns the
 * reply as UTF-8 text. Failures are logged and leave the table unchanged.
 */
package com.mivarex.analyticssdk.cloud;

import android.content.Context;

import com.mivarex.analyticssdk.database.AnalyticsDatabaseManager;
import com.mivarex.analyticssdk.utils.CommonUtils;
import com.mivarex.bssf.common.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the stored rows of one priority table to the analytics cloud and deletes the rows it
 * accepted. The cloud's base URL is the system property bs.analytics.url.
 */
public class UploadInfoRunnable implements Runnable {
    private static final String TAG = "Bssf.UploadInfo";
    /**
     * This holds the name of the system property, not the URL itself.
     */
    public static final String BASE_URL = "bs.analytics.url";

    protected final Context mContext;
    private final int mPriority;
    private final String mTrigger;

    public UploadInfoRunnable(Context context, int priority, String trigger) {
        mContext = context.getApplicationContext();
        mPriority = priority;
        mTrigger = trigger;
    }

    @Override
    public void run() {
        // Priorities 0, 10, 20 and 30 give the names table_priority_0 through table_priority_30.
        String table = "table_priority_" + mPriority;
        AnalyticsDatabaseManager manager = AnalyticsDatabaseManager.getInstance(mContext);
        byte[] data = manager.queryData(table);
        // When queryData gives null, no request is made and no count changes.
        if (data == null) {
            return;
        }
        try {
            String answer = request("upload?priority=" + mPriority + "&trigger=" + mTrigger
                    + "&package=" + mContext.getPackageName(), data);
            // The count comes from the server, not from the size of data. For example, if 120 rows
            // were sent and 100 were accepted, then 100 is passed on for deletion and counting.
            long accepted = new JSONObject(answer).getLong("accepted");
            manager.uploadSuccessDeleteData(table, accepted);
            CommonUtils.addPriorityLines(mContext, mPriority, accepted);
            LogUtil.d(TAG, table + ": " + accepted + " rows uploaded, " + mTrigger);
        } catch (IOException | JSONException e) {
            LogUtil.e(TAG, table + " upload failed: " + e);
        }
    }

    /**
     * Sends body (or a GET when null) to path under the cloud's base URL and answers the reply.
     */
    static String request(String path, byte[] body) throws IOException {
        // Without the property every call fails with IOException, which both run methods catch and
        // log.
        String base = System.getProperty(BASE_URL);
        if (base == null) {
            throw new IOException("no analytics cloud set (" + BASE_URL + ")");
        }
        // The path follows a slash, so base B and path upload?priority=10 give
        // B/upload?priority=10; the trigger and package name go in as they are.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/" + path).openConnection();
        try {
            // setDoOutput and the POST method must be set before getOutputStream is called;
            // without a body the connection stays a GET.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // Any status other than 200 is an error, including other 2xx codes; getResponseCode
            // also sends the request if it has not been sent yet.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies 4096-byte chunks until read stops returning a positive count.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            return new String(reply.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // disconnect runs on every path, including the IOException thrown for a non-200
            // status.
            connection.disconnect();
        }
    }
}
