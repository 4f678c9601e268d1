/*
 * Hosts the Flutter UI and registers three native plugins on its engine after the default
 * configuration has run.
 */
package com.mivarex.gswellness.ring

import com.mivarex.gswellness.ring.network.NetworkNativePlugin
import com.mivarex.gswellness.ring.plugin.BmsPlugin
import com.mivarex.gswellness.ring.videoupload.UploadManagerPlugin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity: FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        BmsPlugin.getInstance(this).registerWith(flutterEngine)
        UploadManagerPlugin.get().registerWith(flutterEngine)
        NetworkNativePlugin.getInstance(this).registerWith(flutterEngine)
    }

    override fun shouldShowRequestPermissionRationale(permission: String): Boolean {
       // Answering false for every permission means this check never suggests showing a rationale.
       return false
    }
}
