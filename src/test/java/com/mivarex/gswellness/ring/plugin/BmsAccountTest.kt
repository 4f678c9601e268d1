package com.mivarex.gswellness.ring.plugin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.mivarex.bsaccount.oauthsdk.channel.broadcastor.ChecksumGenerator
import com.mivarex.gswellness.ring.Dart
import com.mivarex.gswellness.ring.bsapi.EntryActivity
import host.AccountAppProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BmsAccountTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dart = Dart()

    private fun installAccountApp() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.mivarex.bsaccount" })
        Robolectric.setupContentProvider(AccountAppProvider::class.java, AccountAppProvider.AUTHORITY)
    }

    /** The account app's answer to a sign-in, as it starts <application id>.bsapi.EntryActivity. */
    private fun answer(checksum: ByteArray?) = Intent().setComponent(ComponentName(app, "com.mivarex.health.bsapi.EntryActivity"))
        .putExtra("_bsa_cmd_token_key", "com.mivarex.bsa.openapi.token")
        .putExtra("_bsa_cmd_content", "bsa://sendresp").putExtra("_bsa_cmd_sdkVersion", 6)
        .putExtra("_bsa_cmd_appPackage", "com.mivarex.bsaccount").putExtra("_bsa_cmd_checksum", checksum)
        .putExtra("_bsapi_cmd_type", 1).putExtra("_bsapi_cmd_errcode", 0).putExtra("_bsapi_auth_token", "tok-1")

    @Test
    fun bsLoginAsksTheAccountAppAndItsAnswerReachesDart() {
        installAccountApp()
        dart.call("mivarex/bms", "registerToShark")
        val register = shadowOf(app).broadcastIntents.single()
        assertEquals("com.mivarex.bsaccount.openapi.Intent.ACTION_HANDLE_APP_REGISTER", register.action)
        assertArrayEquals(ChecksumGenerator.gen(register.getStringExtra("_bsa_cmd_content"), 6, app.packageName),
            register.getByteArrayExtra("_bsa_cmd_checksum"))

        dart.call("mivarex/bms", "bsLogin", mapOf("state" to "s1"))
        val login = shadowOf(app).nextStartedActivity
        assertEquals("com.mivarex.bsaccount.stub.EntryActivity", login.component!!.className)
        assertEquals("s1", login.getStringExtra("_bsapi_auth_state"))
        assertNotNull(login.getStringExtra("_bsa_cmd_token"))

        val entry = Robolectric.buildActivity(EntryActivity::class.java,
            answer(ChecksumGenerator.gen("bsa://sendresp", 6, "com.mivarex.bsaccount"))).setup().get()

        assertEquals(listOf("onLoginSuccess" to "tok-1"), dart.received.map { it.method to it.arguments })
        assertTrue(entry.isFinishing)
    }

    @Test
    fun anAnswerWithAWrongChecksumIsIgnored() {
        installAccountApp()
        dart.call("mivarex/bms", "bsLogin", mapOf("state" to "s1"))

        Robolectric.buildActivity(EntryActivity::class.java, answer(byteArrayOf(1, 2, 3))).setup()

        assertEquals(emptyList<Any>(), dart.received)
    }

    @Test
    fun withoutAnAccountAppNothingIsSent() {
        dart.call("mivarex/bms", "registerToShark")
        dart.call("mivarex/bms", "bsLogin", mapOf("state" to "s1"))

        assertEquals(emptyList<Any>(), shadowOf(app).broadcastIntents)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun getSystemUserInfoReadsTheAccountAppsProfile() {
        assertEquals("", dart.call("mivarex/bms", "getSystemUserInfo"))
        System.setProperty("account.nickName", "Ann")
        try {
            installAccountApp()
            assertEquals("""{"nickName":"Ann"}""", dart.call("mivarex/bms", "getSystemUserInfo"))
        } finally {
            System.clearProperty("account.nickName")
        }
    }

    @Test
    fun theAccountAppsLogoutReachesDart() {
        val logout = Intent("com.mivarex.bsaccount.action.ACCOUNT_LOGOUT").setPackage(app.packageName)
        app.sendBroadcast(logout)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onLogout" to true), dart.received.map { it.method to it.arguments })

        // with no screen of the app running, the receiver removes the profile that Dart's preferences hold
        BmsPlugin.instance = null
        val dartPreferences = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        dartPreferences.edit().putString("flutter.user_profile", "{}").commit()
        app.sendBroadcast(logout)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dartPreferences.contains("flutter.user_profile"))
    }
}
