package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Registers the plugins that support the Android platform.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.mivarex.gswellness.hardware.composer.HardwareComposerPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin hardware_composer, com.mivarex.gswellness.hardware.composer.HardwareComposerPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.mivarex.my_ring.MyRingPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin my_ring, com.mivarex.my_ring.MyRingPlugin", e);
    }
  }
}
