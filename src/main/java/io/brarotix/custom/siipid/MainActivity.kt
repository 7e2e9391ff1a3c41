package io.brarotix.custom.siipid

import io.flutter.embedding.android.FlutterActivity

/**
 * Flutter activity with no overrides; plugins such as SiipFlutterBridge are attached to its engine.
 */
class MainActivity: FlutterActivity() {
}
