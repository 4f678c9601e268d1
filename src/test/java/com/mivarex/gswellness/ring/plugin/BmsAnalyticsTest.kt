package com.mivarex.gswellness.ring.plugin

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.mivarex.analyticssdk.BsAnalyticsConfigure
import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.analyticssdk.cloud.UploadInfoRunnable
import com.mivarex.analyticssdk.database.AnalyticsDatabaseManager
import com.mivarex.analyticssdk.database.EventConfigDatabaseManager
import com.mivarex.gswellness.ring.Dart
import com.mivarex.gswellness.ring.userguide.WebViewActivity
import host.AnalyticsCloud
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BmsAnalyticsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val cloud = AnalyticsCloud()
    private lateinit var dart: Dart

    @Before
    fun grantTheProviderPermissionAndClearStoredData() {
        System.setProperty(UploadInfoRunnable.BASE_URL, cloud.url())
        System.clearProperty("bs.analytics.events")
        shadowOf(app).grantPermissions("com.mivarex.permission.ACCESS_PROVIDER")
        dart = Dart()
        BsEventAgent.getInstance(app).clearTrackData()
        EventConfigDatabaseManager.getInstance(app).deleteTable("event_configs")
    }

    private fun bms(method: String, args: Map<String, Any>? = null) = dart.call("mivarex/bms", method, args)

    private fun rows(priority: Int) = AnalyticsDatabaseManager.getInstance(app).getTableDataCount("table_priority_$priority")

    /** count records reached the cloud, and the app, answered, deleted the rows it sent from its priority table. */
    private fun awaitUploaded(count: Int, priority: Int = 10) {
        dart.await("$count records uploaded and their rows deleted") { cloud.records().size >= count && rows(priority) == 0L }
    }

    @Test
    fun eventsAreStoredAndAConnectivityChangeUploadsAndDeletesThem() {
        bms("initBsAnalytics")
        bms("onEvent", mapOf("eventId" to 1001, "eventData" to hashMapOf("page" to "home")))
        bms("onLineEvent", mapOf("eventId" to "1002", "eventData" to hashMapOf("ring" to "on"), "startTime" to 1700000000000L))
        bms("onJsonEvent", mapOf("eventId" to 1003L, "eventData" to """{"steps":12}"""))
        assertEquals(3L, rows(10))

        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS)
        awaitUploaded(3)

        assertEquals(listOf(1001L, 1002L, 1003L), cloud.records().map { it.getLong("event_id") })
        assertEquals("""{"page":"home"}""", cloud.records()[0].getString("content"))
        assertEquals(1700000000000L, cloud.records()[1].getLong("start_ts"))
        assertEquals(0L, rows(10))
    }

    @Test
    fun withoutTheProviderPermissionNothingIsStored() {
        shadowOf(app).denyPermissions("com.mivarex.permission.ACCESS_PROVIDER")
        bms("initBsAnalytics")
        bms("onEvent", mapOf("eventId" to 1001))
        assertEquals(0L, rows(10))
    }

    @Test
    fun theEventConfigSendsEventsToTheirPriorityAndDropsUnknownOnes() {
        bms("initBsAnalytics")
        EventConfigDatabaseManager.getInstance(app).insertACommonRecord("event_configs",
            android.content.ContentValues().apply { put("event_id", 7); put("ignore", 0); put("priority", 30) })
        app.getSharedPreferences("bs_analytics_sp", 0).edit().putString("config_version", "v1").commit()

        bms("onEvent", mapOf("eventId" to 7))
        bms("onEvent", mapOf("eventId" to 8))

        assertEquals(1L, rows(30))
        assertEquals(0L, rows(10))
    }

    @Test
    fun theConfigFetchedOnAConnectivityChangeSendsListedEventsToTheirPriorityAndDropsOthers() {
        System.setProperty("bs.analytics.events", "examples/analytics-events.json")
        bms("initBsAnalytics")
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        dart.await("the event config") { app.getSharedPreferences("bs_analytics_sp", 0).getString("config_version", "")!!.isNotEmpty() }

        bms("onEvent", mapOf("eventId" to 1001))
        bms("onEvent", mapOf("eventId" to 1005))
        assertEquals(1L, rows(30))
        assertEquals(0L, rows(10))

        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS)
        awaitUploaded(1, 30)
        assertEquals(listOf(1001L), cloud.records().map { it.getLong("event_id") })
    }

    @Test
    fun withoutTheUserAgreementOnlyEventsThatMayIgnoreItAreStored() {
        bms("initBsAnalytics")
        BsAnalyticsConfigure.getInstance(app).setHasUserProtocal(false)
        EventConfigDatabaseManager.getInstance(app).insertACommonRecord("event_configs",
            android.content.ContentValues().apply { put("event_id", 5); put("ignore", 1); put("priority", 10) })

        bms("onEvent", mapOf("eventId" to 5))
        bms("onEvent", mapOf("eventId" to 6))

        assertEquals(1L, rows(10))
    }

    @Test
    fun aVisitedPageIsStoredUnderItsName() {
        bms("initBsAnalytics")
        Robolectric.buildActivity(WebViewActivity::class.java).setup().pause()

        val page = AnalyticsDatabaseManager.getInstance(app).queryData("table_priority_10")!!
        assertTrue(String(page).contains(""""events_alias":"${WebViewActivity::class.java.name}""""))
    }

    @Test
    fun theThreeMinuteCounterUploads() {
        bms("initBsAnalytics")
        bms("onEvent", mapOf("eventId" to 1001))

        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.MINUTES)
        awaitUploaded(1)

        assertEquals(1, cloud.records().size)
        assertEquals(0L, rows(10))
    }

    @Test
    fun theScreenOnAfterThreeMinutesOffUploads() {
        bms("initBsAnalytics")
        bms("onEvent", mapOf("eventId" to 1001))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.MINUTES)
        assertEquals(0, cloud.records().size)

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        awaitUploaded(1)

        assertEquals(1, cloud.records().size)
    }
}
