package com.mivarex.analyticssdk.cloud;

import android.content.Context;

/**
 * The upload on the maker's devices, where the system analytics app counts what each app uploaded
 * today (todayTotal).
 */
public class UploadInfoRunnableForBsOtherApp extends UploadInfoRunnable {

    public UploadInfoRunnableForBsOtherApp(Context context, int priority, int todayTotal) {
        super(context, priority, "bs_other_app_" + todayTotal);
    }
}
