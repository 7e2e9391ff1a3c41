// Stand-in for ML Kit (served, but its models don't load on the JVM): which barcode formats to detect.
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = 0

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply {
            formats = moreFormats.fold(format) { acc, f -> acc or f }
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}
