package io.brarotix.packages.plugin.mrz.view

import android.Manifest
import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import io.brarotix.packages.plugin.extensions.IntentExtension.serializable
import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.models.mrzResult.MrzResult

/**
 * Camera screen that scans the MRZ (or, for a driver's licence, the QR code) of the document type
 * given in the "documentType" extra. It finishes with RESULT_OK and the MrzResult under
 * "mrz_result", or with RESULT_CANCELED: with "error_code" 100 when the camera permission is
 * refused, without extras when the user goes back.
 */
class MrzScannerView : ComponentActivity() {
    private lateinit var documentType: DocumentType

    /**
     * Registered at construction because activity result launchers must be registered before the
     * activity is started.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // showScanner is only reached through a granted permission, so the camera is never
                // set up without it.
                showScanner()
            } else {
                setResult(RESULT_CANCELED, Intent().putExtra("error_code", ERROR_CODE_CAMERA_PERMISSION))
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The caller must pass a DocumentType under "documentType"; without it this throws and the
        // activity crashes.
        documentType = intent.serializable<DocumentType>("documentType")!!

        // The done flag is shared at file level by the overlay, so a previous scan's done state is
        // cleared before this scan shows it.
        isDoneState.value = false

        // An already granted permission is answered at once, without asking the user.
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun showScanner() {
        val displayMetrics = resources.displayMetrics
        // Computed once, outside setContent, so the camera and the overlay share the same rect and
        // recomposition does not rebuild it.
        val scanRect = createScanRect(displayMetrics.widthPixels, displayMetrics.heightPixels)

        setContent {
            // Going back cancels the scan without extras, so the caller reads it as a plain cancel.
            BackHandler(true) {
                setResult(RESULT_CANCELED)
                finish()
            }
            Box(modifier = Modifier.fillMaxSize()) {
                MrzScannerViewCamera(
                    modifier = Modifier.fillMaxSize(),
                    documentType = documentType,
                    displayMetrics = displayMetrics,
                    scanRect = scanRect,
                    listener = ::onMrzResult
                )
                // Drawn after the camera in the Box, so the overlay sits on top of the preview.
                MrzScannerViewOverlay(this@MrzScannerView, scanRect, documentType)
            }
        }
    }

    /**
     * The analyzer reports every frame it can parse, so only the first result is returned; later
     * ones arrive while the activity is already finishing and are dropped.
     */
    private fun onMrzResult(result: MrzResult) {
        if (isFinishing) return

        // Set before finish, so the overlay can show the done state while the activity closes.
        isDoneState.value = true
        setResult(RESULT_OK, Intent().putExtra("mrz_result", result))
        finish()
    }

    /**
     * The cutout spans the screen width less a margin on each side, takes the height of the
     * document at that width, and is centred on the screen, in pixels.
     */
    private fun createScanRect(screenWidth: Int, screenHeight: Int): RectF {
        // The when has no else branch, so a new DocumentType will not compile until it gets a
        // ratio here.
        val aspectRatio = when (documentType) {
            DocumentType.Passport -> PASSPORT_ASPECT_RATIO
            // ID cards and driver's licences are both ID-1 sized cards
            DocumentType.IdCard, DocumentType.DriversLicense -> CARD_ASPECT_RATIO
        }
        // For a 1080 x 2400 screen and a passport: width = 1080 * 0.9 = 972, height = 972 / (125 /
        // 88) ≈ 684.3, left = 54, top ≈ 857.9.
        val width = screenWidth * (1 - 2 * HORIZONTAL_MARGIN_FRACTION)
        val height = width / aspectRatio
        val left = (screenWidth - width) / 2
        val top = (screenHeight - height) / 2
        return RectF(left, top, left + width, top + height)
    }

    companion object {
        /**
         * Error code read by the callers as a refused camera permission.
         */
        internal const val ERROR_CODE_CAMERA_PERMISSION = 100

        /**
         * Share of the screen width left free on each side of the cutout.
         */
        private const val HORIZONTAL_MARGIN_FRACTION = 0.05f

        /**
         * Width over height of a passport data page (ICAO TD3, 125 x 88 mm).
         */
        private const val PASSPORT_ASPECT_RATIO = 125f / 88f

        /**
         * Width over height of an ID-1 card (ICAO TD1, 85.60 x 53.98 mm).
         */
        private const val CARD_ASPECT_RATIO = 85.60f / 53.98f
    }
}
