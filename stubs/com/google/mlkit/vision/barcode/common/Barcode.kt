// Stand-in for ML Kit (served, but its models don't load on the JVM): a recognized barcode.
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

class Barcode(val format: Int, val rawValue: String?, val boundingBox: Rect?) {
    companion object {
        /**
         * ML Kit defines this as 0, not 0xFFFF.
         */
        const val FORMAT_ALL_FORMATS = 0xFFFF
        const val FORMAT_QR_CODE = 256
    }
}
