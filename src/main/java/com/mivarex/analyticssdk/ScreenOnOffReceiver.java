/*
 * Pauses the upload timer while the screen is off and, when the screen comes back on after more
 * than three minutes, uploads at once and then restarts the timer. The screen-off time is
 * persisted through CommonUtils so the reference point survives a new receiver instance. It is
 * cleared only after a screen-on that finds the network connected.
 */
package com.mivarex.analyticssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mivarex.analyticssdk.cloud.UploadInfoRunnable;
import com.mivarex.analyticssdk.utils.CommonUtils;
import com.mivarex.analyticssdk.utils.ThreadPoolUtils;
import com.mivarex.bssf.common.util.LogUtil;

/**
 * 屏幕亮灭广播接收器 用于计数器的暂停
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {
    private Context mContext;
    private static final String TAG = "ScreenOnOffReceiver";
    /**
     * Elapsed-realtime millisecond being measured from. It starts at 0, so a screen-on seen before
     * any screen-off exceeds the three-minute gap and triggers an upload.
     */
    private long mScreenOffTime;
    public static final long ELAPSED_THREE_MINUTE = 3 * 60 * 1000;

    public ScreenOnOffReceiver(Context context) {
        super();
        mContext = context;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.i(TAG, "action is " + action);
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // For example, off at 1000000 ms and on at 1200000 ms gives 200000 > 180000, so
            // uploads run; on at 1100000 only restarts the timer.
            if ((SystemClock.elapsedRealtime() - mScreenOffTime) > ELAPSED_THREE_MINUTE) {
                LogUtil.d(TAG, "elapsedRealtime > 10min ,upload right now");
                CommonUtils.inspectDate(context);
                // Offline, the persisted time is kept, so the next screen-on still measures from
                // the same screen-off.
                if (!CommonUtils.isNetConnected(context)) {
                    BsAnalyticsConfigure.getInstance(context).startCounter();
                    return;
                }
                // Cleared before queuing so the next screen-off stores a fresh time.
                CommonUtils.setScreenOffTime(mContext, 0L);
                if (CommonUtils.getPriorityThirtyLines(context) < 30000) {
                    ThreadPoolUtils.execute(new UploadInfoRunnable(context, 30, "elapsedRealtime_timeout"));
                }

                if (CommonUtils.getPriorityTwentyLines(context) < 60000) {
                    ThreadPoolUtils.execute(new UploadInfoRunnable(context, 20, "elapsedRealtime_timeout"));
                }

                if (CommonUtils.getPriorityTenLines(context) < 90000) {
                    ThreadPoolUtils.execute(new UploadInfoRunnable(context, 10, "elapsedRealtime_timeout"));
                }

                if (CommonUtils.getPriorityZeroLines(context) < 120000) {
                    ThreadPoolUtils.execute(new UploadInfoRunnable(context, 0, "elapsedRealtime_timeout"));
                }
            }
            BsAnalyticsConfigure.getInstance(context).startCounter();
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            long lastScreenOffTime = CommonUtils.getScreenOffTime(mContext);
            // A stored 0 means no time is pending. A stored value later than now must predate the
            // current boot, since elapsedRealtime restarts at boot. In both cases the current time
            // is stored; otherwise the earlier time is reused, so repeated off/on cycles without
            // an upload keep measuring from the first screen-off.
            if (lastScreenOffTime == 0L || lastScreenOffTime > SystemClock.elapsedRealtime()) {
                mScreenOffTime = SystemClock.elapsedRealtime();
                CommonUtils.setScreenOffTime(mContext, mScreenOffTime);
            } else {
                mScreenOffTime = lastScreenOffTime;
            }
            LogUtil.i(TAG, "screen off");
            // Pauses the three-minute cycle while the screen is dark.
            BsAnalyticsConfigure.getInstance(context).cancelCounter();
        }
    }
}
