package io.brarotix.packages.plugin.models.ticketing

object BarcodeFontStringExtension {
    /**
     * Matching is exact and case-sensitive. "QR_CODE" or any unknown value silently becomes
     * QrCode.
     */
    fun String.toBarcodeFont(): BarcodeFont = when (this) {
        "code128" -> BarcodeFont.Code128
        "code39" -> BarcodeFont.Code39
        "qr_code" -> BarcodeFont.QrCode
        else -> BarcodeFont.QrCode // Unknown values fall back to QR code
    }
}
