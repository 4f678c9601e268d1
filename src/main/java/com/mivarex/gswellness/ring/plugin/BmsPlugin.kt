/*
 * Bridges a Flutter MethodChannel named "mivarex/bms" to native analytics, push and account
 * helpers and to several native screens. Calls from Dart go through onMethodCall, which matches
 * the method name, runs a helper or starts an activity from the held Activity, and then answers
 * the call exactly once. onAccountLoginResult and onAccountLogout send calls the other way over
 * the same channel. The channel exists only between setupChannel (normally reached through
 * onAttachedToEngine) and teardownChannel, and a shared instance is kept in the companion object.
 */
package com.mivarex.gswellness.ring.plugin

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import com.mivarex.gswellness.ring.userguide.WebViewActivity
import com.mivarex.gswellness.ring.userguide.utils.PhoneUtils
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 *  黑鲨SDK的原生插件，将所有提供的功能接口打包到一个插件中，然后把功能接口提供给Flutter
 */
class BmsPlugin(private val context: Activity) :
    MethodChannel.MethodCallHandler, FlutterPlugin {

    /**
     * Null before setupChannel and after teardownChannel; the outbound notification methods use
     * safe calls, so nothing is sent to Dart while it is null.
     */
    private var channel: MethodChannel? = null

    /**
     * Must equal the channel name the Dart side opens, or calls from Dart never reach this
     * handler.
     */
    private val CHANNEL_NAME = "mivarex/bms"

    private val METHOD_NAME_ANALYTICS_INIT = "initBsAnalytics"
    private val METHOD_NAME_ANALYTICS_ONEVENT = "onEvent"
    private val METHOD_NAME_ANALYTICS_ON_LINE_EVENT = "onLineEvent"
    private val METHOD_NAME_ANALYTICS_ON_JSON_EVENT = "onJsonEvent"

    private val METHOD_NAME_PUSH_INIT = "initPush"

    private val METHOD_NAME_REGISTER_TO_SHARK = "registerToShark"
    private val METHOD_NAME_BS_LOGIN = "bsLogin"
    private val METHOD_NAME_GET_SYSTEM_USER_INFO = "getSystemUserInfo"
    /**
     * Flutter侧 onLoginSuccess 方法名称
     */
    private val METHOD_NAME_LOGIN_SUCCESS = "onLoginSuccess"
    /**
     * Flutter侧 onLogout 方法名称
     */
    private val METHOD_NAME_LOGOUT = "onLogout"
    /**
     * 账号设置
     */
    private val METHOD_NAME_OPEN_ACCOUNT_SETTINGS = "openAccountSettings"
    /**
     * 使用说明手册
     */
    private val METHOD_NAME_OPEN_USER_GUIDE = "openUserGuide"
    /**
     * 意见反馈
     */
    private val METHOD_NAME_OPEN_FEEDBACK = "openFeedback"
    /**
     * 反馈进度
     */
    private val METHOD_NAME_FEEDBACK_PROGRESS = "feedbackProgress"
    /**
     * 本地日志抓取
     */
    private val METHOD_NAME_LOG_CAPTURE = "logCapture"

    private val METHOD_NAME_PERMISSION_EDITOR = "permissionEditor"

    private val METHOD_NAME_GET_DEVICES_INFOS = "getDeviceInfos"


    /**
     * Adding the plugin to the engine makes the engine call onAttachedToEngine, which is what
     * creates the channel.
     */
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(this)
    }

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        if (methodCall.method == METHOD_NAME_ANALYTICS_INIT) {
            BsAnalyticsHelper.initBsAnalytics(context.application)
        } else if (methodCall.method == METHOD_NAME_ANALYTICS_ONEVENT) {
            // The standard codec delivers small integers as Int and larger ones as Long, so the
            // value is turned into text and parsed: 1001 becomes "1001" and then 1001L. A missing
            // eventId becomes "null", and toLong then throws NumberFormatException out of this
            // method.
            val eventId = java.lang.String.valueOf(methodCall.argument<Any?>("eventId")).toLong()
            val eventData = methodCall.argument<HashMap<String, Any>>("eventData")
            if (eventData != null) {
                BsAnalyticsHelper.onEvent(eventId, eventData)
            } else {
                BsAnalyticsHelper.onEvent(eventId)
            }
        } else if (methodCall.method == METHOD_NAME_ANALYTICS_ON_LINE_EVENT) {
            val eventId = java.lang.String.valueOf(methodCall.argument<Any?>("eventId")).toLong()
            val eventData = methodCall.argument<HashMap<String, Any>>("eventData")
            // startTime is parsed the same way. When eventData is absent the event is dropped, but
            // the call still ends in success(null) below.
            val startTime = java.lang.String.valueOf(methodCall.argument<Any?>("startTime")).toLong()
            if (eventData != null) {
                BsAnalyticsHelper.onEvent(eventId, eventData, startTime)
            }
        } else if (methodCall.method == METHOD_NAME_ANALYTICS_ON_JSON_EVENT) {
            val eventId = java.lang.String.valueOf(methodCall.argument<Any?>("eventId")).toLong()
            val eventData = methodCall.argument<String?>("eventData")
            // Unlike the plain onEvent branch, a missing JSON payload is reported back as an
            // error. The early return keeps success(null) from being sent as a second reply.
            if(eventData == null){
                Log.e(TAG,"invalid params, eventId and eventData must not be null!!!")
                result.error("INVALID_ARGUMENT", "eventId and eventData must not be null", null)
                return
            }else{
                BsAnalyticsHelper.onEvent(eventId, eventData)
            }

        } else if (methodCall.method == METHOD_NAME_PUSH_INIT) {
            BsPushHelper.initPush(context)
        } else if (methodCall.method == METHOD_NAME_REGISTER_TO_SHARK) {
            Log.d(TAG, "call native register to shark")
            BsAccountHelper.registerToShark(context)
        } else if (methodCall.method == METHOD_NAME_BS_LOGIN) {
            Log.d(TAG, "call native bs login")
            // A missing state is passed on as an empty string rather than null.
            val state = methodCall.argument<String>("state") ?: ""
            BsAccountHelper.bsLogin(context, state)
        } else if (methodCall.method == METHOD_NAME_OPEN_ACCOUNT_SETTINGS) {
            Log.d(TAG, "call native open account settings")
            val intent = Intent("com.mivarex.bsaccount.action.USERINFORMATION")
            // The activity is started only if some installed activity handles the action;
            // otherwise nothing opens and the call still succeeds.
            if (intent.resolveActivity(context.packageManager) != null) {
                intent.setPackage("com.mivarex.bsaccount")
                context.startActivity(intent)
            }
        } else if (methodCall.method == METHOD_NAME_GET_SYSTEM_USER_INFO) {
            Log.d(TAG, "call native get system user info")
            // Only this method and getDeviceInfos reply with a value. The other methods reply with
            // null.
            result.success(BsAccountHelper.getSystemAccountInfo(context))
            return
        } else if (methodCall.method == METHOD_NAME_OPEN_USER_GUIDE) {
            Log.d(TAG, "call native open userguide")
            // Opens the in-app guide screen with no extras.
            val intent = Intent(context, WebViewActivity::class.java)
            context.startActivity(intent)
        } else if (methodCall.method == METHOD_NAME_OPEN_FEEDBACK) {
            Log.d(TAG, "call native open after sale feedback")
            val intent = Intent()
            // Uses an explicit component in another package, so only that app's feedback screen
            // can receive the intent, and no resolve check is made first.
            intent.component = ComponentName(
                "com.mivarex.aftersaleservice",
                "com.mivarex.aftersaleservice.ui.feedback.FeedBackActivity"
            )
            context.startActivity(intent)
        } else if (methodCall.method == METHOD_NAME_FEEDBACK_PROGRESS) {
            // Same target package as the feedback branch, but opens its history screen.
            val intent = Intent()
            intent.component = ComponentName(
                "com.mivarex.aftersaleservice",
                "com.mivarex.aftersaleservice.ui.histories.HistoriesActivity"
            )
            context.startActivity(intent)
        } else if (methodCall.method == METHOD_NAME_LOG_CAPTURE) {
            // Same target package again, opening its offline log screen.
            val intent = Intent()
            intent.component = ComponentName(
                "com.mivarex.aftersaleservice",
                "com.mivarex.aftersaleservice.ui.offlinelog.OfflineLogActivity"
            )
            context.startActivity(intent)
        } else if (methodCall.method == METHOD_NAME_PERMISSION_EDITOR) {
            Log.d(TAG, "call native open permission manage")
            val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
            intent.setClassName(
                "com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity"
            )
            // Hands the editor this app's package name under the key extra_pkgname.
            intent.putExtra("extra_pkgname", context.packageName)
            // Starts the editor in a new task rather than on top of this Activity's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } else if (methodCall.method == METHOD_NAME_GET_DEVICES_INFOS) {
            Log.d(TAG, "call native getDeviceInfos")
            result.success(PhoneUtils.getDeviceInfos(context))
            return
        } else {
            // Unknown method names get notImplemented, and the return keeps success(null) from
            // also being sent.
            result.notImplemented()
            return
        }
        // Reached by every branch that did not return early, so these calls complete with null
        // once the native work has been started.
        result.success(null)
    }

    /**
     * BsAccountHelper接口登录成功通知
     *
     * @param token 登录成功后获取到的Token信息
     */
    fun onAccountLoginResult(token: String) {
        // Passes the token to Dart. The callback only logs the outcome, so a failure on the Dart
        // side never reaches whoever called this method.
        channel?.invokeMethod(METHOD_NAME_LOGIN_SUCCESS, token, object : MethodChannel.Result {
            override fun success(result: Any?) {
                Log.i(TAG, "call flutter onLoginSuccess success ")
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                Log.i(TAG, "call flutter onLoginSuccess error: $errorMessage")
            }

            override fun notImplemented() {
                Log.i(TAG, "call flutter onLoginSuccess notImplemented ")
            }
        })
    }

    /**
     * BsAccountHelper接口登出通知
     */
    fun onAccountLogout() {
        // Sends true as the argument with no result callback, so the Dart side's reply is ignored.
        channel?.invokeMethod(METHOD_NAME_LOGOUT, true)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the messenger matters here; screens are still launched from the Activity given to
        // the constructor.
        setupChannel(binding.binaryMessenger, binding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        teardownChannel()
    }

    /**
     * Each call creates a new MethodChannel on the messenger and registers this object as its
     * handler.
     */
    fun setupChannel(messenger: BinaryMessenger, context: Context) {
        channel = MethodChannel(messenger, CHANNEL_NAME)
        channel?.setMethodCallHandler(this)
        Log.d(TAG, "setupChannel")
    }

    private fun teardownChannel() {
        // The handler is cleared before the reference is dropped, so the messenger stops routing
        // Dart calls to this object.
        channel?.setMethodCallHandler(null)
        channel = null
        Log.d(TAG, "teardownChannel")
    }

    companion object {
        private const val TAG = "BmsPlugin"

        /**
         * Holds the object built from the first Activity passed to getInstance; later calls with a
         * different Activity still return this same object.
         */
        var instance: BmsPlugin? = null

        fun getInstance(activity: Activity): BmsPlugin {
            // The unlocked read is the fast path. The second read inside synchronized stops two
            // threads that both saw null from each building a plugin.
            return instance ?: synchronized(this) {
                instance ?: BmsPlugin(activity).also { instance = it }
            }
        }
    }
}
