/*
 * Wraps an analytics SDK behind static calls so the app reports events by numeric id.
 * initBsAnalytics must run first: it stores the application context that every onEvent overload
 * reads, and it configures the SDK only when the app holds a custom provider permission. The
 * overloads taking a map or a plain id or a JSON string repeat that permission check before
 * forwarding. Map payloads are turned into a JSON string first.
 */
package com.mivarex.gswellness.ring.plugin

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.mivarex.analyticssdk.BsAnalyticsConfigure
import com.mivarex.analyticssdk.BsEventAgent
import kotlin.properties.Delegates
import org.json.JSONObject

class BsAnalyticsHelper private constructor() {
    companion object {
        private const val TAG = "BsAnalyticsHelper"
        /**
         * Delegates.notNull makes any onEvent call that reads mContext before initBsAnalytics
         * throw IllegalStateException.
         */
        private var mContext: Context by Delegates.notNull()

        fun initBsAnalytics(application: Application) {
            mContext = application.applicationContext

            // Without this permission the SDK is left unconfigured, but the context is still
            // stored, so later onEvent calls run their own checks and skip forwarding.
            if (application.checkSelfPermission("com.mivarex.permission.ACCESS_PROVIDER") == PackageManager.PERMISSION_GRANTED) {

                BsAnalyticsConfigure.getInstance(application)
                    .setLogEnable(false)
                    .init(application)
                    .apply {
                        // apply calls these setters on whatever init returns: page views are
                        // tracked automatically, and widget interactions are not.
                        setHasUserProtocal(true)
                        setTrackEnable(true)
                        setPageAutoTrackEnable(true)
                        setWidgetAutoTrackEnable(false)
                    }
            }
        }

        fun onEvent(eventId: Long, map: Map<String, Any>) {
            val eventData = getEventByMap(map)
            // Runs before the permission check, so the event is logged even when it is not
            // forwarded.
            Log.d(
                TAG,
                "eventType: " + getEventTypeById(eventId) +
                        ", eventId: " + eventId + ", data: " + eventData
            )
            if (mContext.checkSelfPermission("com.mivarex.permission.ACCESS_PROVIDER") ==
                PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(
                    TAG,
                    "eventType: " + getEventTypeById(eventId) +
                            ", eventId: " + eventId + ", data: " + eventData
                )
                BsEventAgent.getInstance(mContext).onEvent(eventId, eventData)
            }
        }

        fun onEvent(eventId: Long) {
            if (mContext.checkSelfPermission("com.mivarex.permission.ACCESS_PROVIDER") ==
                PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(TAG, "eventType: " + getEventTypeById(eventId) + ", eventId: " + eventId)
                BsEventAgent.getInstance(mContext).onEvent(eventId)
            }
        }

        /**
         * The caller's JSON string is forwarded as given, with no conversion.
         */
        fun onEvent(eventId: Long, analyticsJsonData: String) {
            if (mContext.checkSelfPermission("com.mivarex.permission.ACCESS_PROVIDER") ==
                PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(
                    TAG,
                    "eventType: " + getEventTypeById(eventId) + ", eventId: " + eventId +
                            ", analyticsJsonData: $analyticsJsonData"
                )
                BsEventAgent.getInstance(mContext).onEvent(eventId, analyticsJsonData)
            }
        }

        fun onEvent(eventId: Long, map: Map<String, Any>, startTime: Long) {
            val eventData = getEventByMap(map)
            Log.d(
                TAG,
                "eventType: " + getEventTypeById(eventId) +
                        ", eventId: " + eventId + ", data: " + eventData
            )
            BsEventAgent.getInstance(mContext).onEvent(eventId, eventData, startTime)
        }

        /**
         * Copies each entry into a JSONObject and serializes it, so a map with key step and value
         * 3 yields {"step":3}. Any exception, such as put rejecting a non-finite Double, makes
         * this return an empty string, which callers pass on as the event data.
         */
        private fun getEventByMap(map: Map<String, Any>): String {
            try {
                val data = JSONObject()
                for (entry in map.entries) {
                    data.put(entry.key, entry.value)
                }
                return data.toString()
            } catch (e: Exception) {
                return ""
            }
        }

        /**
         * Always returns an empty string, so the event type in every log line is blank.
         */
        private fun getEventTypeById(eventId: Long): String {
            return ""
        }
    }
}
