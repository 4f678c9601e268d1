// Stand-in for Flutter's ActivityPluginBinding (Flutter is not on Maven Central): only getActivity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
