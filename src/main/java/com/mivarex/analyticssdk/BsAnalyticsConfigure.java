/*
 * Holds the analytics SDK's process-wide settings as a lazily created singleton and decides at
 * init how collected events get uploaded. On devices that fail the CommonUtils device check, or
 * when stand-alone mode is set, it records the current date and arms a three-minute
 * CountDownTimer. Each time the timer finishes, it queues per-priority UploadInfoRunnable tasks
 * and re-arms itself. That path also registers connectivity, screen and test-mode receivers, and
 * ScreenOnOffReceiver pauses and resumes the timer. On other devices, an app that is not
 * persistent reads per-priority totals from a content provider after a delay and queues
 * UploadInfoRunnableForBsOtherApp tasks. Setters return the singleton so calls chain, and
 * setStandAlone has to come before init to affect which path runs.
 */
package com.mivarex.analyticssdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;

import com.mivarex.analyticssdk.autotrack.ActivityLifecycleImpl;
import com.mivarex.analyticssdk.cloud.UploadInfoRunnable;
import com.mivarex.analyticssdk.cloud.UploadInfoRunnableForBsOtherApp;
import com.mivarex.analyticssdk.utils.CommonUtils;
import com.mivarex.analyticssdk.utils.SharedPreferencesUtils;
import com.mivarex.analyticssdk.utils.ThreadPoolUtils;
import com.mivarex.bssf.common.util.DebugUtil;
import com.mivarex.bssf.common.util.LogUtil;

public class BsAnalyticsConfigure {
    private static final String TAG = "Bssf.BsAnalyticsConfig";

    /**
     * Three content-provider endpoints, one per priority (0, 10, 20); uploadAfterInit reads one
     * row from each, holding that priority's running total.
     */
    public static  final Uri CONTENT_URI_UPLOAD_NUM_LIMIT_ZERO = Uri.parse("content://com.mivarex.eventUploadNumLimitProvider/upload_num_limit_zero/");
    public static  final Uri CONTENT_URI_UPLOAD_NUM_LIMIT_TEN = Uri.parse("content://com.mivarex.eventUploadNumLimitProvider/upload_num_limit_ten/");
    public static  final Uri CONTENT_URI_UPLOAD_NUM_LIMIT_TWENTY = Uri.parse("content://com.mivarex.eventUploadNumLimitProvider/upload_num_limit_twenty/");
    /**
     * Used as both the countdown length and the tick interval of the upload timer: 3 * 60 * 1000 =
     * 180000 ms.
     */
    public static final long ELAPSED_THREE_MINUTE = 3 * 60 * 1000;

    private static BsAnalyticsConfigure mInstance;

    /**
     * Always the application context, because getInstance passes context.getApplicationContext(),
     * so the static singleton does not hold on to an Activity.
     */
    private Context mContext;

    private boolean mHasUserProtocal = false;
    private boolean mTrackEnable = true;
    private boolean mPageAutoTrackEnable = false;
    private boolean mWidgetAutoTrackEnable = false;
    private boolean mImeiEnable = true;
    private  boolean mStandAlone = false;
    private String mAppVersionName;

    /**
     * Set by init, or filled by reflection in setPageAutoTrackEnable if init has not run; recycle
     * does nothing while it is null.
     */
    private Application mApplication;
    private ActivityLifecycleImpl mActivityLifecycleImpl = new ActivityLifecycleImpl();
    /**
     * Null until initCounter runs; startCounter creates it on demand so the screen receiver can
     * restart it.
     */
    private CountDownTimer countDownTimer;
    private ConnectionReceiver mConnectionReceiver;
    private ScreenOnOffReceiver mScreenOnOffReceiver;
    private TestModeReceiver mTestModeReceiver;
    private String uid = "";
    private String appid = "";

    private BsAnalyticsConfigure(Context context) {
        this.mContext = context;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * the argument.
     */
    public static BsAnalyticsConfigure getInstance(Context context) {
        if (mInstance == null) {
            synchronized (BsAnalyticsConfigure.class) {
                if (mInstance == null) {
                    mInstance = new BsAnalyticsConfigure(context.getApplicationContext());
                }
            }
        }

        return mInstance;
    }

    /**
     * 用于输出日志
     *
     * @param enabled 是否开启日志输出
     */
    public BsAnalyticsConfigure setLogEnable(boolean enabled) {
        DebugUtil.setDebugMode(enabled);
        LogUtil.d(TAG, "setLogEnable: " + enabled);
        return mInstance;
    }

    /**
     * 您可以在使用埋点前的任意地方做初始化，Application 类中的 onCreate 函数是一个不错的选择
     */
    public void init(Context context) {
        //防止传入的Context为空
        if(context == null){
            // A null context falls back to the Application found by reflection and re-enters this
            // overload with it.
            init(CommonUtils.getApplicationByReflect());
            return;
        }
        // The application context is cast to Application so the other overload can register
        // receivers and lifecycle callbacks on it.
        final Application application = (Application) context.getApplicationContext();
        init(application);
    }

    /**
     * Chooses one of three paths. It takes the self-timed path when the device check fails or
     * stand-alone is set, and a delayed provider-driven upload when the app is not persistent. A
     * persistent app gets no further setup here.
     */
    public BsAnalyticsConfigure init(Application application) {
        LogUtil.d(TAG, "---init---");
        this.mApplication = application;
        // The stand-alone flag is read only here, so setStandAlone must be called earlier to force
        // the self-timed path on a device that passes the check.
        if (!CommonUtils.isMivarexDevice(application.getApplicationContext()) || isStandAlone()) {
            LogUtil.d(TAG, "---init---notBs");
            // Order matters: the date is stored first, then initCounter builds the timer, and
            // registerReceivers starts it.
            recordData();
            initCounter();
            registerReceivers();
            return mInstance;
        }
        if (!CommonUtils.isPersistentApp(mContext, application.getPackageName())) {
            uploadAfterInit();
            return mInstance;
        }
        return mInstance;
    }

    private void uploadAfterInit() {
        // new Handler() binds to the calling thread's Looper, so init must run on a thread that
        // has one, such as the main thread in Application.onCreate. The provider queries start
        // 8000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Cursor cursor0 = null, cursor1 = null, cursor2 = null;
                try {
                    cursor0 = mContext.getContentResolver().query(CONTENT_URI_UPLOAD_NUM_LIMIT_ZERO, null, null, null, null);
                    cursor1 = mContext.getContentResolver().query(CONTENT_URI_UPLOAD_NUM_LIMIT_TEN, null, null, null, null);
                    cursor2 = mContext.getContentResolver().query(CONTENT_URI_UPLOAD_NUM_LIMIT_TWENTY, null, null, null, null);
                    // If any query returns null, nothing is uploaded; finally still closes the
                    // cursors that were opened.
                    if (cursor0 == null || cursor1 == null || cursor2 == null) {
                        return;
                    }
                    // A total stays 0 when its cursor has no row, and 0 is below every limit, so
                    // an empty cursor still lets that priority upload.
                    int zeroTotal = 0;
                    int tenTotal = 0;
                    int twentyTotal = 0;
                    if (cursor0.moveToFirst()) {
                        zeroTotal = cursor0.getInt(cursor0.getColumnIndex("pref_priority_zero_total"));
                        cursor0.close();
                    }
                    if (cursor1.moveToFirst()) {
                        tenTotal = cursor1.getInt(cursor1.getColumnIndex("pref_priority_ten_total"));
                        cursor1.close();
                    }
                    if (cursor2.moveToFirst()) {
                        twentyTotal = cursor2.getInt(cursor2.getColumnIndex("pref_priority_twenty_total"));
                        cursor2.close();
                    }

                    // Limits rise as priority falls: 20 below 60000, 10 below 90000, 0 below
                    // 120000. For example, a twentyTotal of 59999 queues a task and 60000 skips
                    // it. Connectivity is checked again before each priority.
                    if (CommonUtils.isNetConnected(mApplication) && twentyTotal < 60000) {
                        ThreadPoolUtils.execute(new UploadInfoRunnableForBsOtherApp(mContext, 20, twentyTotal));
                    }

                    if (CommonUtils.isNetConnected(mApplication) && tenTotal < 90000) {
                        ThreadPoolUtils.execute(new UploadInfoRunnableForBsOtherApp(mContext, 10, tenTotal));
                    }

                    if (CommonUtils.isNetConnected(mApplication) && zeroTotal < 120000) {
                        ThreadPoolUtils.execute(new UploadInfoRunnableForBsOtherApp(mContext, 0, zeroTotal));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor0 != null) {
                        cursor0.close();
                    }
                    if (cursor1 != null) {
                        cursor1.close();
                    }
                    if (cursor2 != null) {
                        cursor2.close();
                    }
                }
            }
        }, 8000);
    }

    /**
     * Saves the formatted current time in shared preferences under the key data_change.
     */
    private void recordData() {
        String key = CommonUtils.timeStampToDate(System.currentTimeMillis());
        SharedPreferencesUtils.saveString(mContext, "data_change", key);
    }

    //每3分钟执行一次上报任务
    private void initCounter() {
        // The countdown and the interval are both 180000 ms, so the timer finishes once per start.
        // onFinish uploads, and uploadData calls startCounter again, which produces the repeating
        // cycle. Cancelling the timer on screen off or in recycle breaks the cycle until
        // startCounter runs again.
        countDownTimer = new CountDownTimer(ELAPSED_THREE_MINUTE, ELAPSED_THREE_MINUTE) {
            @Override
            public void onTick(long millisUntilFinished) {
                LogUtil.i("onTick", "onTick");
            }

            @Override
            public void onFinish() {
                LogUtil.i("onFinish", "onFinish");
                uploadData();
            }
        };
    }

    /**
     * Creates the timer on demand so ScreenOnOffReceiver can start it even before initCounter has
     * run; start() begins a fresh full three-minute countdown.
     */
    public void startCounter() {
        if (countDownTimer == null) {
            initCounter();
        }
        countDownTimer.start();
    }

    /**
     * Protected so ScreenOnOffReceiver, in the same package, can pause the cycle on screen off.
     */
    protected void cancelCounter() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Queues one UploadInfoRunnable, tagged counter, for each priority whose CommonUtils count is
     * under its limit (30: 30000, 20: 60000, 10: 90000, 0: 120000).
     */
    private void uploadData() {
        CommonUtils.inspectDate(mContext);
        // Returning here skips startCounter, so the cycle stays stopped while offline until a
        // screen-on or another startCounter call restarts it.
        if (!CommonUtils.isNetConnected(mContext)) {
            return;
        }

        if (CommonUtils.getPriorityThirtyLines(mContext) < 30000) {
            ThreadPoolUtils.execute(new UploadInfoRunnable(mContext, 30, "counter"));
        }
        if (CommonUtils.getPriorityTwentyLines(mContext) < 60000) {
            ThreadPoolUtils.execute(new UploadInfoRunnable(mContext, 20, "counter"));
        }

        if (CommonUtils.getPriorityTenLines(mContext) < 90000) {
            ThreadPoolUtils.execute(new UploadInfoRunnable(mContext, 10, "counter"));
        }

        if (CommonUtils.getPriorityZeroLines(mContext) < 120000) {
            ThreadPoolUtils.execute(new UploadInfoRunnable(mContext, 0, "counter"));
        }

        // Re-arms the timer for the next three-minute run.
        startCounter();
    }

    private void registerReceivers() {
        // This call is what first arms the upload cycle on the self-timed path.
        startCounter();
        registerWifiConnectionReceiver();
        registerScreenOnOffReceiver();
        registerTestModeReceiver();
    }

    private void registerWifiConnectionReceiver() {
        LogUtil.d(TAG, "registerWifiConnectionReceiver");
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectionReceiver = new ConnectionReceiver();
        // Registered on the application context in mContext, so it lives as long as the process or
        // until recycle.
        mContext.registerReceiver(mConnectionReceiver, filter);
    }

    private void registerScreenOnOffReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mScreenOnOffReceiver = new ScreenOnOffReceiver(mContext);
        mContext.registerReceiver(mScreenOnOffReceiver, filter);
    }

    private void registerTestModeReceiver() {
        IntentFilter filter = new IntentFilter();
        // The two custom actions are delivered to TestModeReceiver.
        filter.addAction("action_update_event_config");
        filter.addAction("action_upload_event_data");
        mTestModeReceiver = new TestModeReceiver();
        mContext.registerReceiver(mTestModeReceiver, filter);
    }

    public boolean isHasUserProtocal() {
        return mHasUserProtocal;
    }

    public BsAnalyticsConfigure setHasUserProtocal(boolean hasUserProtocal) {
        this.mHasUserProtocal = hasUserProtocal;
        LogUtil.d(TAG, "hasUserProtocal: " + hasUserProtocal);
        return mInstance;
    }

    /**
     * 是否启用记录数据
     */
    public BsAnalyticsConfigure setTrackEnable(boolean enabled) {
        mTrackEnable = enabled;
        LogUtil.d(TAG, "setTrackEnable: " + enabled);
        return mInstance;
    }

    /**
     * 是否启用Widget自动埋点(默认没有启用Widget自动埋点)
     */
    public BsAnalyticsConfigure setWidgetAutoTrackEnable(boolean enabled) {
        mWidgetAutoTrackEnable = enabled;
        LogUtil.d(TAG, "setWidgetAutoTrackEnable: " + enabled);
        return mInstance;
    }

    /**
     * Undoes the self-timed setup: it unregisters the receivers, cancels the timer and removes the
     * activity lifecycle callbacks. It is skipped entirely if mApplication was never set.
     */
    public void recycle() {
        if (mApplication != null) {
            //注销网络监听广播
            if (mConnectionReceiver != null) {
                mApplication.unregisterReceiver(mConnectionReceiver);
            }
            if (mScreenOnOffReceiver != null) {
                mContext.unregisterReceiver(mScreenOnOffReceiver);
                mScreenOnOffReceiver = null;
            }
            if (mTestModeReceiver != null) {
                mContext.unregisterReceiver(mTestModeReceiver);
                mTestModeReceiver = null;
            }
            cancelCounter();
            mApplication.unregisterActivityLifecycleCallbacks(mActivityLifecycleImpl);
        }
    }

    /**
     * 设置是否要获取IMEI
     */
    public BsAnalyticsConfigure setImeiEnable(boolean enabled) {
        this.mImeiEnable = enabled;
        LogUtil.d(TAG, "setImeiEnable: " + enabled);
        return mInstance;
    }

    public boolean isTrackEnable() {
        return mTrackEnable;
    }

    /**
     * 是否启用页面自动埋点(默认没有启用页面自动埋点)
     */
    public BsAnalyticsConfigure setPageAutoTrackEnable(boolean enabled) {
        mPageAutoTrackEnable = enabled;
        LogUtil.d(TAG, "setPageAutoTrackEnable: " + enabled);

        // Lets page auto-tracking be switched before init by getting the Application through
        // reflection.
        if (mApplication == null) {
            mApplication = CommonUtils.getApplicationByReflect();
        }
        // The change takes effect at once, because the shared ActivityLifecycleImpl is registered
        // or removed right here.
        if (enabled) {
            mApplication.registerActivityLifecycleCallbacks(mActivityLifecycleImpl);
        } else {
            mApplication.unregisterActivityLifecycleCallbacks(mActivityLifecycleImpl);
        }
        return mInstance;
    }

    public boolean isPageAutoTrackEnable() {
        return mPageAutoTrackEnable;
    }

    public boolean isWidgetAutoTrackEnable() {
        return mWidgetAutoTrackEnable;
    }

    public boolean isImeiEnable() {
        return mImeiEnable;
    }

    public BsAnalyticsConfigure setStandAlone(boolean standAlone) {
        this.mStandAlone = standAlone;
        return this;
    }

    public BsAnalyticsConfigure setUploadAppVersion(String versionCode) {
        this.mAppVersionName = versionCode;
        return this;
    }

    public String getUploadAppVersion() {
        return mAppVersionName;
    }

    public boolean isStandAlone() {
        return mStandAlone;
    }

    public BsAnalyticsConfigure setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public BsAnalyticsConfigure setAppId(String appid) {
        this.appid = appid;
        return this;
    }

    public String getAppid() {
        return appid;
    }

}
