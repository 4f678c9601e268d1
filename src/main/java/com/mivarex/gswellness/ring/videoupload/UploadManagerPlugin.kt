/*
 * Flutter plugin that owns the method channel for uploads. Attaching to an engine creates the
 * channel on the engine's messenger and hands it, with the application context, to a new
 * UploadMethodCallHandlerImpl. Detaching removes the handler and drops both the channel and the
 * shared instance.
 */
package com.mivarex.gswellness.ring.videoupload

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class UploadManagerPlugin : FlutterPlugin {

    private var channel: MethodChannel? = null

    companion object {
        const val channel_name = "mivarex/upload_manager_plugin"

        private var instance: UploadManagerPlugin? = null
        /**
         * Lazily creates one shared instance; the synchronized block with a second null check
         * keeps two threads from each creating one.
         */
        fun get(): UploadManagerPlugin = instance ?: synchronized(this) {
            instance ?: UploadManagerPlugin().also { instance = it }
        }
    }

    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(this)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger: BinaryMessenger = binding.binaryMessenger
        val context = binding.applicationContext
        setupChannel(messenger, context)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        teardownChannel()
    }

    private fun setupChannel(messenger: BinaryMessenger, context: Context) {
        channel = MethodChannel(messenger, channel_name)
        val impl = UploadMethodCallHandlerImpl(context, channel)
        channel?.setMethodCallHandler(impl)
    }

    private fun teardownChannel() {
        channel?.setMethodCallHandler(null)
        // Clearing instance makes the next get() return a new plugin rather than the detached one.
        instance = null
        channel = null
    }


}
