// Stand-in for Flutter's embedding (host program, not served on Maven Central): the engine holds the
// plugins, attaches them to the activity, and carries method-channel calls from the Dart side (played
// by the start) to the handlers registered on each channel.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))

    class DartExecutor : BinaryMessenger {
        private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

        override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        /**
         * A call from the Dart side; a channel with no handler answers not implemented, and an exception
         * in the handler answers an error, as Flutter does. As in Flutter, a reply from a thread other than
         * the main thread throws there and never reaches the Dart side.
         */
        fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
            val handler = handlers[channel] ?: return result.notImplemented()
            val mainThreadResult = object : MethodChannel.Result {
                override fun success(reply: Any?) = onMainThread { result.success(reply) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    onMainThread { result.error(errorCode, errorMessage, errorDetails) }
                override fun notImplemented() = onMainThread { result.notImplemented() }
            }
            try {
                handler.onMethodCall(call, mainThreadResult)
            } catch (e: RuntimeException) {
                result.error("error", e.message ?: e.toString(), e.stackTraceToString())
            }
        }
    }

    private companion object {
        fun onMainThread(reply: () -> Unit) {
            check(Looper.myLooper() == Looper.getMainLooper()) {
                "Methods marked with @UiThread must be executed on the main thread. Current thread: ${Thread.currentThread().name}"
            }
            reply()
        }
    }

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val plugins = mutableListOf<FlutterPlugin>()
        private var activityBinding: ActivityPluginBinding? = null

        fun add(plugin: FlutterPlugin) {
            // A second plugin of the same class is added again here; Flutter ignores it.
            plugins += plugin
            plugin.onAttachedToEngine(binding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        internal fun attachToActivity(activity: Activity) {
            val newBinding = ActivityPluginBinding(activity)
            activityBinding = newBinding
            plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(newBinding) }
        }

        internal fun detachFromActivity() {
            plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
            activityBinding = null
        }

        /**
         * Stops at the first listener that returns true; Flutter calls every listener.
         */
        internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            activityBinding?.activityResultListeners?.toList()
                ?.any { it.onActivityResult(requestCode, resultCode, data) } ?: false

        internal fun detachFromEngine() {
            plugins.forEach { it.onDetachedFromEngine(binding) }
            plugins.clear()
        }
    }
}
