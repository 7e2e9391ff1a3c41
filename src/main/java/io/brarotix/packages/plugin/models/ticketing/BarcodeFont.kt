/*
 * Barcode formats. toString gives the lowercase names that the String extension parses back.
 */
package io.brarotix.packages.plugin.models.ticketing

enum class BarcodeFont {
    Code128,
    Code39,
    QrCode;

    override fun toString(): String {
        return when (this) {
            Code128 -> "code128"
            Code39 -> "code39"
            QrCode -> "qr_code"
        }
    }
}
