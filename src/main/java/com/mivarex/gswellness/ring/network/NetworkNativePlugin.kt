/*
 * Exposes body encryption and decryption to Flutter over a method channel. A call named
 * encryptBody or decryptBody reaches onMethodCall, which reads its body, key and seed string
 * arguments and sends the EncryptUtils result string back through result.success. The channel
 * exists only between onAttachedToEngine and onDetachedFromEngine, which create it and clear it.
 * getInstance hands out one shared instance.
 */
package com.mivarex.gswellness.ring.network

import android.app.Activity
import android.content.Context
import android.util.Log
import com.mivarex.bssf.common.util.EncryptUtils
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 *  BS加解密的原生插件，把加解密的功能接口提供给Flutter
 *
 */
class NetworkNativePlugin(private val context: Activity) :
    MethodChannel.MethodCallHandler, FlutterPlugin {

    private var channel: MethodChannel? = null

    private val CHANNEL_NAME = "mivarex/network_native"
    private val METHOD_ENCRYPT_BODY = "encryptBody"
    private val METHOD_DECRYPT_BODY = "decryptBody"

    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(this)
    }

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        if (methodCall.method == METHOD_ENCRYPT_BODY) {
            // A missing body, key or seed argument becomes an empty string, so EncryptUtils always
            // receives non-null strings.
            val body = methodCall.argument<String>("body") ?: ""
            val key = methodCall.argument<String>("key") ?: ""
            val seed = methodCall.argument<String>("seed") ?: ""
            result.success(encrypt(body, key, seed))
        } else if (methodCall.method == METHOD_DECRYPT_BODY) {
            val body = methodCall.argument<String>("body") ?: ""
            val key = methodCall.argument<String>("key") ?: ""
            val seed = methodCall.argument<String>("seed") ?: ""
            result.success(decrypt(body, key, seed))
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        setupChannel(binding.binaryMessenger, binding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        teardownChannel()
    }

    fun setupChannel(messenger: BinaryMessenger, context: Context) {
        // Each attach builds a fresh channel under CHANNEL_NAME, and the Dart side must open its
        // channel under the same name for calls to arrive here.
        channel = MethodChannel(messenger, CHANNEL_NAME)
        channel?.setMethodCallHandler(this)
        Log.d(TAG, "setupChannel")
    }

    private fun teardownChannel() {
        // Clearing the handler first stops the messenger from routing more calls to this object
        // before the reference is dropped.
        channel?.setMethodCallHandler(null)
        channel = null
        Log.d(TAG, "teardownChannel")
    }

    private fun encrypt(body: String, key: String, seed: String): String {
        return EncryptUtils.getBsEncryptBody(body, key, seed)
    }

    private fun decrypt(body: String, key: String, seed: String): String {
            return EncryptUtils.getBsDecryptBody(body, key, seed)
    }

    companion object {
        private const val TAG = "NetworkNativePlugin"

        private var instance: NetworkNativePlugin? = null

        fun getInstance(activity: Activity): NetworkNativePlugin {
            // Returns the cached instance, or builds one while holding the companion's lock. The
            // second check stops two racing callers from both creating one, and later calls ignore
            // their activity argument.
            return instance ?: synchronized(this) {
                instance ?: NetworkNativePlugin(activity).also { instance = it }
            }
        }
    }
}
