// Stand-in for Flutter's engine PluginRegistry (Flutter is not on Maven Central): only add.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    /** Attaches plugin to the engine; a second plugin of the same class is ignored, as in Flutter. */
    void add(FlutterPlugin plugin);
}
