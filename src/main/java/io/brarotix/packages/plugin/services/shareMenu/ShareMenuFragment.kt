package io.brarotix.packages.plugin.services.shareMenu

import android.app.Fragment
import android.content.Intent
import android.os.Bundle

/**
 * Headless fragment that opens the system share chooser and reports when it returns.
 */
class ShareMenuFragment: Fragment() {
    internal var onClose: (() -> Unit)? = null

    /**
     * Result filter so unrelated activity results never trigger onClose.
     */
    private val shareMenuRequestCode: Int = 185739

    @Deprecated("Deprecated in Java")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across the activity's re-creation, so onClose stays set and the chooser is not
        // opened again.
        retainInstance = true

        val subject = arguments?.getString("title")
        val text = arguments?.getString("text")
        // Fails fast with an exception if the fragment was created without both arguments.
        subject!!
        text!!

        val shareIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TITLE, subject)
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }
        // Null chooser title; EXTRA_TITLE carries the subject instead.
        startActivityForResult(Intent.createChooser(shareIntent, null), shareMenuRequestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != shareMenuRequestCode) {
            return
        }
        // Called on any result code, including cancellation; the fragment is done then.
        fragmentManager.beginTransaction().remove(this).commit()
        onClose?.invoke()
    }
}
