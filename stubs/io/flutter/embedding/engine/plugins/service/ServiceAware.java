// Stand-in for Flutter's ServiceAware (Flutter is not on Maven Central).
package io.flutter.embedding.engine.plugins.service;

public interface ServiceAware {
    void onAttachedToService(ServicePluginBinding binding);

    void onDetachedFromService();
}
