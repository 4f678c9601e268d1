/*
 * Process-wide singleton that forwards tracked events to EventDataUtils, with overloads that fill
 * in missing arguments. It also keeps a static map of page aliases keyed by Activity class name
 * and a static list of ignored activities, both read back through getters.
 */
package com.mivarex.analyticssdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mivarex.analyticssdk.utils.EventDataUtils;
import com.mivarex.bssf.common.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BsEventAgent {
    private static final String TAG = "Bssf,BsEventAgent";
    private static BsEventAgent mInstance;

    /**
     * Static, so the list outlives the instance. ignoreActivities replaces its contents as a
     * whole.
     */
    private static List<String> mIgnoreActivies = new ArrayList<String>();
    /**
     * Keys are canonical class names of activities and values are the aliases given to
     * setPageName.
     */
    private static HashMap<String, String> mPagesName = new HashMap<String, String>();

    private Context mContext;

    private BsEventAgent(Context context) {
        this.mContext = context;
    }

    public static BsEventAgent getInstance(Context context) {
        if (mInstance == null) {
            synchronized (BsEventAgent.class) {
                if (mInstance == null) {
                    mInstance = new BsEventAgent(context.getApplicationContext());
                }
            }
        }

        return mInstance;
    }

    /**
     * Defaults fill in step by step: onEvent(5) becomes onEvent(5, "", -1), then onEvent(5, "",
     * "", -1). So type and optKey default to "" and optValue defaults to -1.
     */
    public void onEvent(long key) {
        onEvent(key, "");
    }

    public void onEvent(long key, String optKey) {
        onEvent(key, optKey, -1);
    }

    public void onEvent(long key, String optKey, long optValue) {
        onEvent(key, "", optKey, optValue);
    }

    public void onEvent(long key, String type, String optKey) {
        onEvent(key, type, optKey, -1);
    }

    public void onEvent(long key, String type, String optKey, long optValue) {
        EventDataUtils.onEvent(mContext, key, type, optKey, optValue);
    }

    public void clearTrackData() {
        EventDataUtils.clearTrackData(mContext);
    }

    /**
     * A null activity or an empty alias is ignored. The first alias for a class wins: later calls
     * with another alias leave the map unchanged but still log.
     */
    public void setPageName(Activity activity, String alias) {
        if (null == activity || TextUtils.isEmpty(alias)) {
            return;
        }
        if (!mPagesName.containsKey(activity.getClass().getCanonicalName())) {
            mPagesName.put(activity.getClass().getCanonicalName(), alias);
        }
        LogUtil.d(TAG, "setPageName: " + activity.getClass().getCanonicalName() + " as " + alias);
    }

    /**
     * A null or empty list returns early, so the current list cannot be cleared through this
     * method.
     */
    public void ignoreActivities(List<String> activities) {
        if (null == activities || activities.size() == 0) {
            return;
        }

        for (String activity : activities) {
            LogUtil.d(TAG, "ignoreActivities: " + activity);
        }
        mIgnoreActivies.clear();
        mIgnoreActivies.addAll(activities);

    }

    //TODO:立即上传
    public void uploadImmediately(Context context) {

        LogUtil.d(TAG, "uploadImmediately");
    }

    /**
     * Returns the live static list, not a copy, so a caller's changes affect what is stored.
     */
    public List<String> getIgnoreActivies() {
        return mIgnoreActivies;
    }

    public HashMap<String, String> getPagesNames() {
        return mPagesName;
    }

}
