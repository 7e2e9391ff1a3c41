// Stand-in for Flutter's embedding (host program, not served on Maven Central): a call from the Dart side.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
