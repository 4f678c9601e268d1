package com.mivarex.gswellness.ring.plugin

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.blankj.utilcode.util.SPUtils
import com.mivarex.gswellness.ring.Constant
import com.mivarex.gswellness.ring.Dart
import com.mivarex.push.library.client.PushMessageHandleService
import com.mivarex.push.library.client.ThirdPushMsg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BmsPushTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dart = Dart()

    /** The push service's broadcast reaches PushReceiver, which starts the app's own service: run it. */
    private fun pushServiceSends(intent: Intent): PushMessageHandleService {
        app.sendBroadcast(intent.setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val own = shadowOf(app).nextStartedService
        assertEquals(PushMessageHandleService::class.java.name, own.component!!.className)
        return Robolectric.buildService(PushMessageHandleService::class.java, own).create().startCommand(0, 1).get()
    }

    private fun message(replay: Boolean) = ThirdPushMsg().apply {
        mMsgID = "m1"
        mPassThroughData = """{"actionType":"adNotice","layoutType":"ad_notice","deeplink":"","contentData":{}}"""
        mReplay = replay
    }

    @Test
    fun initPushRegistersAndTheAnswerIsStored() {
        dart.call("mivarex/bms", "initPush")

        val register = shadowOf(app).nextStartedService
        assertEquals("com.mivarex.push.service.PushService.action_app_reg", register.action)
        assertEquals("com.mivarex.bssf", register.`package`)
        assertEquals(Constant.BMS_APPID, register.getStringExtra("appid"))
        assertEquals(app.packageName, register.getStringExtra("pkgName"))

        pushServiceSends(Intent("action_receive_command_result").putExtra("extra_command", "regRsp")
            .putExtra("extra_command_result", 0).putExtra("extra_reg_id", "reg-42"))
        dart.await("the stored regID") { SPUtils.getInstance().getString("regID") == "reg-42" }
        assertEquals("reg-42", SPUtils.getInstance().getString("regID"))
    }

    @Test
    fun aSystemPushServiceIsPreferred() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.mivarex.push"
            applicationInfo = ApplicationInfo().apply { packageName = "com.mivarex.push"; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        dart.call("mivarex/bms", "initPush")
        assertEquals("com.mivarex.push", shadowOf(app).nextStartedService.`package`)
    }

    @Test
    fun aPassThroughMessageIsAcknowledgedWithTheAppId() {
        dart.call("mivarex/bms", "initPush")
        shadowOf(app).clearStartedServices()

        pushServiceSends(Intent("action_dispatch_push_message").putExtra("extra_push_message", message(true)))
        dart.await("the ack") { shadowOf(app).peekNextStartedService() != null }

        val ack = shadowOf(app).nextStartedService
        assertEquals("com.mivarex.push.service.PushService.action_app_received_msg", ack.action)
        assertEquals("m1", ack.getStringExtra("third_msg"))
        assertEquals(Constant.BMS_APPID, ack.getStringExtra("appid"))
    }

    @Test
    fun aMessageThatAsksNoReplyIsNotAcknowledged() {
        val service = pushServiceSends(Intent("action_dispatch_push_message").putExtra("extra_push_message", message(false)))
        // the service stops itself once it has handled the message, the ack it would send included
        dart.await("the message handled") { shadowOf(service).isStoppedBySelf }
        assertNull(shadowOf(app).nextStartedService)
    }
}
