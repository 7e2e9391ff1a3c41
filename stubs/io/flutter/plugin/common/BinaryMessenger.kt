// Stand-in for Flutter's embedding (host program, not served on Maven Central): the channel messenger
// between the Dart side and the plugins' handlers.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
