package io.flutter.plugins

import io.brarotix.packages.flutterbridge.SiipFlutterBridge
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's plugin registrant, as Flutter's tooling writes it: every plugin of the app is added to the engine.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        // SiipFlutterBridge is the only plugin added, so every bridge call reaches it.
        flutterEngine.plugins.add(SiipFlutterBridge())
    }
}
