package io.brarotix.packages.plugin.services.shareMenu

import android.app.Activity
import android.os.Bundle

/**
 * Shares text through ShareMenuFragment and calls onClose once the chooser returns.
 */
object ShareMenuService {
    internal fun share(activity: Activity, title: String, text: String, onClose: () -> Unit) {
        val arguments = Bundle()
        arguments.putString("text", text)
        arguments.putString("title", title)

        val fragment = ShareMenuFragment()
        fragment.arguments = arguments
        fragment.onClose = onClose

        // Headless fragment: it only launches the chooser and reports back when it closes
        activity.fragmentManager.beginTransaction().add(0, fragment).commit()
    }
}
