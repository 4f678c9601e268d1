// Stand-in for Flutter's ServicePluginBinding (Flutter is not on Maven Central); no member is called.
package io.flutter.embedding.engine.plugins.service;

public interface ServicePluginBinding {
}
