/*
 * Reacts to each connectivity broadcast. When a network is available and no "config_version" is
 * stored, it first queues a config update. On every broadcast, whether online or not, it then
 * schedules an upload round 8000 ms later. That round re-checks the network and queues each
 * priority whose line count is under its limit.
 */
package com.mivarex.analyticssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.mivarex.analyticssdk.cloud.UpdateConfigRunnable;
import com.mivarex.analyticssdk.cloud.UploadInfoRunnable;
import com.mivarex.analyticssdk.utils.CommonUtils;
import com.mivarex.analyticssdk.utils.SharedPreferencesUtils;
import com.mivarex.analyticssdk.utils.ThreadPoolUtils;
import com.mivarex.bssf.common.util.LogUtil;

/**
 * 联网状态监听器
 */
public class ConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectionReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {

        ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        // True when the stored "config_version" is missing or empty, which happens before any
        // config has been saved.
        boolean needsUpdate = TextUtils.isEmpty(SharedPreferencesUtils.getString(context, "config_version", ""));
        LogUtil.d(TAG, "networkInfo " + needsUpdate);
        //联网上传先检查是否需要更新本地记录配置文件
        if (networkInfo != null && networkInfo.isAvailable() && needsUpdate) {
            LogUtil.d(TAG, "networkInfo ");
            // The config task goes through the shared thread pool, so it runs asynchronously
            // alongside the delayed upload below.
            ThreadPoolUtils.execute(new UpdateConfigRunnable(context, false));
        }

        // Called on every broadcast, including ones that report a loss of network. The connection
        // is checked again only after the delay.
        uploadData(context);
    }

    private void uploadData(final Context context) {

        // The Handler uses the receiver's thread, normally the main thread. The 8000 ms delay lets
        // the connection settle before the network check.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.inspectDate(context);
                if (!CommonUtils.isNetConnected(context)) {
                    return;
                }
                // Same per-priority limits as the timer round (30000, 60000, 90000, 120000), but
                // tagged "net_state_changed" so the upload source can be told apart.
                if (CommonUtils.getPriorityThirtyLines(context) < 30000) {
                    ThreadPoolUtils.execute(new UploadInfoRunnable(context, 30, "net_state_changed"));
                }

                if (CommonUtils.getPriorityTwentyLines(context) < 60000) {
                    ThreadPoolUtils.execute(new UploadInfoRunnable(context, 20, "net_state_changed"));
                }

                if (CommonUtils.getPriorityTenLines(context) < 90000) {
                    ThreadPoolUtils.execute(new UploadInfoRunnable(context, 10, "net_state_changed"));
                }

                if (CommonUtils.getPriorityZeroLines(context) < 120000) {
                    ThreadPoolUtils.execute(new UploadInfoRunnable(context, 0, "net_state_changed"));
                }
            }
        }, 8000);
    }

}
