// Stand-in for Flutter's embedding (host program, not served on Maven Central): what a plugin gets of
// the activity it is attached to.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    internal val activityResultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        // Unlike Flutter's set, duplicates are kept.
        activityResultListeners += listener
    }
}
