package io.brarotix.packages.plugin.extensions

import android.content.Intent
import android.os.Build
import java.io.Serializable

object IntentExtension {
    /**
     * Reads a Serializable extra; a missing extra or one of another type gives null.
     */
    internal inline fun <reified T : Serializable> Intent.serializable(key: String): T? =
        // From TIRAMISU on, the typed overload replaces the deprecated untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getSerializableExtra(key, T::class.java)
        } else {
            // Before TIRAMISU the untyped call returns an Object, so the safe cast turns an extra
            // of another type into null.
            @Suppress("DEPRECATION")
            getSerializableExtra(key) as? T
        }
}
