/*
 * Times each activity from onActivityResumed to onActivityPaused, and on pause hands the visit to
 * BsEventAgent.onEvent with event id 0 and the resume time as the start. The map mResumed is the
 * only state shared by the two callbacks, and the other lifecycle callbacks do nothing.
 */
package com.mivarex.analyticssdk.autotrack;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mivarex.analyticssdk.BsAnalyticsConfigure;
import com.mivarex.analyticssdk.BsEventAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Page auto-track: each visit of an activity, from resume to pause, is stored as one event (id 0)
 * named by the page's alias or class, unless the activity is ignored.
 */
public class ActivityLifecycleImpl implements Application.ActivityLifecycleCallbacks {
    /**
     * Keyed by the Activity instance rather than its class; each entry is removed again on pause.
     */
    private final Map<Activity, Long> mResumed = new HashMap<>();

    @Override
    public void onActivityResumed(Activity activity) {
        mResumed.put(activity, System.currentTimeMillis());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The entry is removed before any check, so the map does not grow even when tracking is
        // off or the page is ignored. A pause with no recorded resume gives null and is skipped.
        Long start = mResumed.remove(activity);
        String page = activity.getClass().getCanonicalName();
        BsEventAgent agent = BsEventAgent.getInstance(activity);
        if (start == null || !BsAnalyticsConfigure.getInstance(activity).isPageAutoTrackEnable()
                || agent.getIgnoreActivies().contains(page)) {
            return;
        }
        String alias = agent.getPagesNames().get(page);
        // A mapped alias replaces the canonical class name as the event name, the content is
        // empty, and the start is the resume time in milliseconds.
        agent.onEvent(0L, alias != null ? alias : page, "", start);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
