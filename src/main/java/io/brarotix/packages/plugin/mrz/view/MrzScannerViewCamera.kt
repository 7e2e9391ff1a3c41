/*
 * Hosts a CameraX preview in Compose and attaches MrzScannerViewAnalyzer to the back camera. The
 * factory creates the PreviewView and then waits asynchronously for the process camera provider.
 * Once the provider is ready, the preview and analysis use cases are bound to the composition's
 * lifecycle owner, so the camera starts and stops with it.
 */
package io.brarotix.packages.plugin.mrz.view

import android.graphics.RectF
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.models.mrzResult.MrzResult

@Composable
fun MrzScannerViewCamera(
    modifier: Modifier = Modifier,
    documentType: DocumentType,
    displayMetrics: DisplayMetrics,
    scanRect: RectF,
    listener: (MrzResult) -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    AndroidView(
        modifier = modifier,
        factory = { context ->
            val previewView = PreviewView(context).apply {
                scaleType = PreviewView.ScaleType.FILL_CENTER
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

            cameraProviderFuture.addListener({
                val cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder()
                    .build().apply {
                        setSurfaceProvider(previewView.surfaceProvider)
                    }

                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                // With output rotation enabled, analysis frames are rotated relative to ROTATION_0
                // before they reach the analyzer, and analyze runs on the main thread.
                val analyzer = ImageAnalysis.Builder()
                    .setOutputImageRotationEnabled(true)
                    .setTargetRotation(Surface.ROTATION_0)
                    .build().apply {
                        setAnalyzer(
                            ContextCompat.getMainExecutor(context),
                            MrzScannerViewAnalyzer(documentType, scanRect, displayMetrics, listener)
                        )
                    }

                try {
                    // Unbinding first clears any use cases bound earlier on this provider. A
                    // binding error is only logged, and the camera is left unbound.
                    cameraProvider.unbindAll()
                    cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        cameraSelector,
                        preview,
                        analyzer
                    )
                } catch (exc: Exception) {
                    Log.e("SiipPlugin", "Use case binding failed", exc)
                }
            }, ContextCompat.getMainExecutor(context))

            previewView
        }
    )
}
