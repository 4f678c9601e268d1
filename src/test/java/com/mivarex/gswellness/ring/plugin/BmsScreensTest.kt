package com.mivarex.gswellness.ring.plugin

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.view.View
import android.webkit.WebView
import com.mivarex.gswellness.ring.Dart
import com.mivarex.gswellness.ring.GsWellnessApplication
import com.mivarex.gswellness.ring.R
import com.mivarex.gswellness.ring.userguide.WebViewActivity
import com.mivarex.gswellness.ring.userguide.web.AndroidForJsInterface
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BmsScreensTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dart = Dart()

    private fun bms(method: String) = dart.call("mivarex/bms", method)

    private fun openUserGuide(): WebViewActivity {
        bms("openUserGuide")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    @Test
    fun theUserGuideOpensAndSharesTheLinkOfADetailPage() {
        val guide = openUserGuide()
        val webView = guide.requireViewById<WebView>(R.id.webView)
        assertEquals("https://rom-manual.example", shadowOf(webView).lastLoadedUrl)
        assertEquals(guide.getString(R.string.gamer_guide), guide.requireViewById<android.widget.TextView>(R.id.webViewToolbarTitleTv).text)
        val share = guide.requireViewById<View>(R.id.webViewShareButton)
        assertEquals(View.GONE, share.visibility)

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://rom-manual.example/detail/7")
        assertEquals(View.VISIBLE, share.visibility)
        share.performClick()
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.copyLinkButton).performClick()

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://rom-manual.example/detail/7", clipboard.primaryClip!!.getItemAt(0).text)

        share.performClick()
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.shareToWxButton).performClick()
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://rom-manual.example/detail/7", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    @Config(application = GsWellnessApplication::class)
    fun theGuidesPagesReachThemeDeviceAndOtherApps() {
        val webView = openUserGuide().requireViewById<WebView>(R.id.webView)
        val js = shadowOf(webView).getJavascriptInterface("AndroidForJsInterface") as AndroidForJsInterface

        assertEquals("light", JSONObject(js.themeColor).getString("tonal"))
        assertEquals(Build.MODEL, JSONObject(js.deviceInfo).getString("model"))
        assertTrue(js.checkPackageExist(app.packageName))
        js.openOtherApp("""{"packageName":"com.mivarex.aftersaleservice","action":"a.VIEW","extraBeans":[{"type":1,"name":"n","value":"3"}]}""")

        val other = shadowOf(app).nextStartedActivity
        assertEquals("a.VIEW", other.action)
        assertEquals("com.mivarex.aftersaleservice", other.`package`)
        assertEquals(3, other.getIntExtra("n", 0))
    }

    @Test
    fun afterSaleAndPermissionScreensOfOtherAppsAreStarted() {
        for (method in listOf("openFeedback", "feedbackProgress", "logCapture", "permissionEditor")) {
            assertNull(bms(method))
        }
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
        assertEquals(listOf("com.mivarex.aftersaleservice.ui.feedback.FeedBackActivity",
            "com.mivarex.aftersaleservice.ui.histories.HistoriesActivity",
            "com.mivarex.aftersaleservice.ui.offlinelog.OfflineLogActivity",
            "com.miui.permcenter.permissions.PermissionsEditorActivity"), started.map { it.component!!.className })
        assertEquals(app.packageName, started[3].getStringExtra("extra_pkgname"))
    }

    @Test
    fun accountSettingsOpenOnlyWhereAnAppAnswersThem() {
        bms("openAccountSettings")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun getDeviceInfosAnswersTheDevicesIds() {
        File(Environment.getExternalStorageDirectory(), "Android/data/com.mivarex.bssf/UDID.txt").apply {
            parentFile!!.mkdirs()
            writeText("udid-1\n")
        }
        val info = JSONObject(bms("getDeviceInfos") as String)
        assertEquals("udid-1", info.getString("UDID"))
        assertEquals(Build.MODEL, info.getString("Model"))
    }
}
