/*
 * Writes plugin messages to Logcat under one tag, plain text at debug level and exceptions at
 * error level.
 */
package io.brarotix.packages.plugin.services.logging

import android.util.Log

object LoggingService {
    internal fun log(message: String) {
        Log.d("SiipPlugin", message)
    }

    internal fun log(exception: Exception) {
        Log.e("SiipPlugin", "$exception: ${exception.localizedMessage}")
    }
}
