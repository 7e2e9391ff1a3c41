// Stand-in for the Dart side of the Flutter app and for Android's part in it (host program, not served):
// sends channel calls to the app's engine as the Dart code would, runs the main looper (and what the app
// started: its activities, with their results handed back to the app) until the reply comes, and returns
// the reply as text: the JSON the plugin sent, `notImplemented`, or `error <code>: <message>`.
package host

import android.os.Looper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.brarotix.custom.siipid.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

class DartSide(private val app: ActivityController<MainActivity>, private val android: AndroidSide = AndroidSide(app)) {
    /** One line as the start reads it: `<service>_<method> <JSON map of args>`; no JSON sends no arguments. */
    fun call(line: String): String {
        val name = line.trim().substringBefore(' ')
        val json = line.trim().substringAfter(' ', "").trim()
        return call(name, if (json.isEmpty()) null else jacksonObjectMapper().readValue<HashMap<String, Any?>>(json))
    }

    fun call(method: String, arguments: HashMap<String, Any?>?, timeout: Duration = Duration.ofSeconds(120)): String {
        val reply = AtomicReference<String>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = reply.set(result.toString())
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply.set("error $errorCode: $errorMessage")
            override fun notImplemented() = reply.set("notImplemented")
        }
        val engine = app.get().flutterEngine ?: return "error: the app is not running"
        engine.dartExecutor.invokeMethod(CHANNEL, MethodCall(method, arguments), result)
        // A Dart invokeMethod has no time limit; here a call unanswered within the timeout gives
        // an error.
        val deadline = System.nanoTime() + timeout.toNanos()
        while (reply.get() == null && System.nanoTime() < deadline) {
            android.step()
            if (reply.get() == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
                Thread.sleep(2)
            }
        }
        return reply.get() ?: "error timeout: no reply to $method"
    }

    companion object {
        const val CHANNEL = "siip_flutter_bridge"
        const val STEP_MS = 50L
    }
}
