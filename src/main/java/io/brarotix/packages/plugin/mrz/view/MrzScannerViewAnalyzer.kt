/*
 * Runs each camera frame through ML Kit and turns what lies inside an on-screen scan area into an
 * MrzResult. analyze scales scanRect from display pixels to image pixels. It then sends drivers'
 * licences to the QR-code path and every other document type to the text path. Both paths drop
 * detections outside the scaled area, hand the rest to MrzParser and call listener when parsing
 * succeeds. Each path closes the frame once its ML Kit task completes, whatever the outcome.
 */
package io.brarotix.packages.plugin.mrz.view

import android.annotation.SuppressLint
import android.graphics.Rect
import android.graphics.RectF
import android.media.Image
import android.util.DisplayMetrics
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.models.mrzResult.MrzResult
import io.brarotix.packages.plugin.mrz.parser.MrzParser
import io.brarotix.packages.plugin.services.logging.LoggingService

class MrzScannerViewAnalyzer(
    private val documentType: DocumentType,
    private val scanRect: RectF,
    private val displayMetrics: DisplayMetrics,
    private val listener: (MrzResult) -> Unit
) : ImageAnalysis.Analyzer {
    /**
     * One recognizer and one scanner are created per analyzer and reused for every frame, but only
     * the branch chosen by documentType ever uses either of them.
     */
    private val textRecognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private var barcodeScanner: BarcodeScanner = createBarcodeScanner()

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        // Frames without a backing image are dropped, their proxy closed so the camera can deliver
        // the next one.
        val mediaImage: Image = imageProxy.image ?: return imageProxy.close()

        val rotation = imageProxy.imageInfo.rotationDegrees

        val image = InputImage.fromMediaImage(mediaImage, rotation)

        // Map the on-screen scan area to image coordinates
        val scaledScanRect = RectF(
            scanRect.left / displayMetrics.widthPixels * mediaImage.width,
            scanRect.top / displayMetrics.heightPixels * mediaImage.height,
            scanRect.right / displayMetrics.widthPixels * mediaImage.width,
            scanRect.bottom / displayMetrics.heightPixels * mediaImage.height
        )

        if (documentType == DocumentType.DriversLicense) {
            recognizeQrCode(image, scaledScanRect, imageProxy, mediaImage)
        } else {
            recognizeText(image, scaledScanRect, imageProxy, mediaImage)
        }
    }

    private fun recognizeQrCode(
        image: InputImage,
        scaledScanRect: RectF,
        imageProxy: ImageProxy,
        mediaImage: Image
    ) {
        // The completion listener runs after either success or failure, so every frame is closed
        // once its task ends and the analyzer can then receive the next one.
        barcodeScanner.process(image).addOnSuccessListener { barcodes ->
            val mutableResult = barcodes.toMutableList()
            mutableResult.removeAll {
                // Barcodes without a bounding box are discarded, as are any not lying wholly
                // inside the scan area, which roundOut widens outward to whole pixels.
                val bounds = it.boundingBox ?: return@removeAll true

                val scaledRectangle = Rect()
                scaledScanRect.roundOut(scaledRectangle)

                !scaledRectangle.contains(bounds)
            }

            mutableResult.removeAll {
                it.rawValue == null
            }

            if (mutableResult.isEmpty()) {
                return@addOnSuccessListener
            }

            // Only the first remaining QR code is parsed, and the null filter above makes the
            // non-null assertion hold.
            val mrzInput = mutableResult.first().rawValue!!

            try {
                val result = MrzParser.parseDutchDriversLicense(mrzInput)
                listener(result)
            } catch (e: Exception) {
                return@addOnSuccessListener
            }
        }.addOnFailureListener { e ->
            LoggingService.log(e)
        }.addOnCompleteListener {
            mediaImage.close()
            imageProxy.close()
        }
    }

    private fun recognizeText(
        image: InputImage,
        scaledScanRect: RectF,
        imageProxy: ImageProxy,
        mediaImage: Image
    ) {
        textRecognizer.process(image).addOnSuccessListener { text ->
            val mutableElements = text.textBlocks.toMutableList()

            // Text blocks go through the same whole-block containment test as the barcodes.
            mutableElements.removeAll {
                val bounds = it.boundingBox ?: return@removeAll true

                val scaledRectangle = Rect()
                scaledScanRect.roundOut(scaledRectangle)

                !scaledRectangle.contains(bounds)
            }

            if (mutableElements.isEmpty()) {
                return@addOnSuccessListener
            }

            // The lines of all kept blocks are flattened, in block order, into one list of strings
            // for the ICAO parser.
            val mrzInput =
                mutableElements.flatMap { block -> block.lines.map { line -> line.text } }

            if (mrzInput.isEmpty()) {
                return@addOnSuccessListener
            }

            try {
                val result = MrzParser.parseIcao(mrzInput)
                listener(result)
            } catch (e: Exception) {
                return@addOnSuccessListener
            }
        }.addOnFailureListener { e ->
            LoggingService.log(e)
        }.addOnCompleteListener {
            mediaImage.close()
            imageProxy.close()
        }
    }

    companion object {
        private val QR_CODE = Barcode.FORMAT_QR_CODE

        /**
         * The scanner is limited to QR codes, so no other barcode format is reported.
         */
        private fun createBarcodeScanner(): BarcodeScanner {
            val options = BarcodeScannerOptions.Builder()
                .setBarcodeFormats(QR_CODE)
                .build()

            return BarcodeScanning.getClient(options)
        }
    }
}
