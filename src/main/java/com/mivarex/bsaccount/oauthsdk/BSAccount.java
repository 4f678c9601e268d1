package com.mivarex.bsaccount.oauthsdk;

import android.app.Activity;

import com.blankj.utilcode.util.ActivityUtils;

public class BSAccount {

    /**
     * The app's activity in front, or null when none is.
     */
    public static Activity getAvailableActivity() {
        return ActivityUtils.getTopActivity();
    }
}
