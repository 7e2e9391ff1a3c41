// Stand-in for Flutter's embedding (host program, not served on Maven Central): the activity builds an
// engine, registers the app's plugins through the app's own io.flutter.plugins.GeneratedPluginRegistrant
// (found by name, as Flutter does), attaches them to itself and forwards activity results to them.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, engine)
        engine.plugins.attachToActivity(this)
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (flutterEngine?.plugins?.onActivityResult(requestCode, resultCode, data) != true) {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        flutterEngine?.plugins?.run {
            // Always a full detach; Flutter detaches for config changes while the activity is
            // being recreated.
            detachFromActivity()
            detachFromEngine()
        }
        flutterEngine = null
        super.onDestroy()
    }
}
