/*
 * As activity lifecycle callbacks, it tracks the most recently created or resumed activity and a
 * count of started activities. The app counts as foreground while that count is above zero.
 */
package com.mivarex.my_ring.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Follows the app's activities: the one on top, and whether any is started. */
class ActivityLifecycleCb : Application.ActivityLifecycleCallbacks {
    private var currAct: Activity? = null
    private var startedCount = 0

    fun isAppForeground() = startedCount > 0

    fun getCurrAct(): Activity? = currAct

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currAct = activity
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityResumed(activity: Activity) {
        currAct = activity
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        startedCount--
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Clears only when the destroyed activity is still the tracked one, so destroying an older
        // activity behind the top leaves currAct intact.
        if (currAct === activity) currAct = null
    }
}
