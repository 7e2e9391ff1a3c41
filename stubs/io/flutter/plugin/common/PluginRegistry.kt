// Stand-in for Flutter's embedding (host program, not served on Maven Central).
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
