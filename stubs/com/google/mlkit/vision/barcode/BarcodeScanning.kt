// Stand-in for ML Kit (served, but its models don't load on the JVM): finds the QR codes of a stand-in
// camera frame (host.CameraView), with their payloads and places, when the options ask for QR codes.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import host.CameraView

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
    fun process(image: InputImage): Task<List<Barcode>> {
        val frame = image.mediaImage as? CameraView.Frame
        val wanted = options.formats == 0 || options.formats and Barcode.FORMAT_QR_CODE != 0
        if (frame == null || !wanted) return Tasks.forResult(emptyList())
        return Tasks.forResult(frame.scene.qrCodes.map { Barcode(Barcode.FORMAT_QR_CODE, it.text, Rect(it.box)) })
    }
}
