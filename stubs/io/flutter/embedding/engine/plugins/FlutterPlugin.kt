// Stand-in for Flutter's embedding (host program, not served on Maven Central): a plugin of the engine.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
