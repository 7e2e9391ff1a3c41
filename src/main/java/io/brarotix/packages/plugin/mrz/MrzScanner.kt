/*
 * Turns a camera scan done in a separate activity into one suspend call. startScanner saves its
 * coroutine continuation and launches MrzScannerView with the document type. The activity-result
 * callback then resumes that continuation and clears the field. It resumes with the scanned
 * MrzResult, with null, or with a camera-permission exception. Only one continuation field exists,
 * so only one scan can be waited on at a time.
 */
package io.brarotix.packages.plugin.mrz

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import io.brarotix.packages.plugin.exceptions.CameraPermissionNotGrantedException
import io.brarotix.packages.plugin.extensions.IntentExtension.serializable
import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.models.mrzResult.MrzResult
import io.brarotix.packages.plugin.mrz.view.MrzScannerView
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MrzScanner(
    private val component: ComponentActivity,
    private val documentType: DocumentType,
) {
    /**
     * The waiting scan's continuation. startScanner sets it and the result callback clears it; it
     * is null when nothing is pending.
     */
    private var continuationMrzResult: Continuation<MrzResult?>? = null
    /**
     * registerForActivityResult must run before the activity reaches STARTED, so this object has
     * to be constructed early in the activity's lifecycle.
     */
    private val intentLauncher: ActivityResultLauncher<Intent> =
        component.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    // If the "mrz_result" extra is missing or absent, the scan resumes with null
                    // rather than failing.
                    continuationMrzResult?.resume(result.data?.serializable("mrz_result"))
                }

                Activity.RESULT_CANCELED -> {
                    // A cancel may carry an "error_code" extra; a plain back-press has no data, so
                    // errorCode is null and falls to the else branch.
                    val errorCode = result.data?.serializable<Int>("error_code")
                    when (errorCode) {
                        // The scanner view reports a missing camera permission with this error code
                        MrzScannerView.ERROR_CODE_CAMERA_PERMISSION -> {
                            continuationMrzResult?.resumeWithException(CameraPermissionNotGrantedException())
                        }

                        else -> {
                            continuationMrzResult?.resume(null)
                        }
                    }
                }

                else -> {
                    // Any other result code is treated like a cancel without an error.
                    continuationMrzResult?.resume(null)
                }
            }
            // Clearing after resuming stops a later callback from resuming the same continuation
            // twice, which would throw IllegalStateException.
            continuationMrzResult = null
        }

    /**
     * Switches to the main thread so the continuation is stored on the same thread the result
     * callback runs on.
     */
    suspend fun startScanner(): MrzResult? = withContext(Dispatchers.Main) {
        suspendCoroutine { continuation ->
            continuationMrzResult = continuation
            intentLauncher.launch(
                Intent(component.applicationContext, MrzScannerView::class.java).apply {
                    // The scanner view reads the requested document type from this "documentType"
                    // extra.
                    putExtra("documentType", documentType)
                }
            )
        }
    }
}
