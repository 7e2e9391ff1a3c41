package io.brarotix.packages.plugin.utils.photoUtil.jj2000

internal object JJ2000Util {

    /**
     * For values in the range -127..127 returns the ARGB representation of an integer (0xFF, R, G, B);
     * values outside the range are clamped
     */
    internal fun signedGrayScaleIntToUnsignedARGB(i: Int): Int {
        val offset = 127
        if (i < -offset) {
            return 0xFF shl 24
        } else if (i > offset) {
            return (0xFF shl 24) or (0xFF shl 16) or (0xFF shl 8) or 0xFF
        } else {
            // Shifts -127..127 to 0..254, e.g. 0 becomes 127, giving 0xFF7F7F7F.
            val c = i + offset and 0xFF
            return (0xFF shl 24) or (c shl 16) or (c shl 8) or c
        }
    }

    /**
     * Converts signed components of nBits bits to an opaque ARGB integer (0xFF, R, G, B);
     * values outside the signed range are clamped
     */
    internal fun signedComponentsToUnsignedARGB(r: Int, g: Int, b: Int, nBits: Int): Int {
        // For nBits 8: maxNum 255, startNum -128.
        val maxNum = (1 shl nBits) - 1
        val startNum = -(1 shl nBits - 1)
        var r = r

        var g = g

        var b = b

        // Below startNum maps to 0, above maxNum / 2 maps to maxNum, otherwise the value is
        // shifted up by 2^(nBits-1); for nBits 8, -128..127 become 0..255.
        if (r < startNum) {
            r = 0
        } else {
            if (r > maxNum / 2) {
                r = maxNum
            } else {
                r += -startNum
            }
        }
        if (g < startNum) {
            g = 0
        } else
            if (g > maxNum / 2) {
                g = maxNum
            } else {
                g -= startNum
            }
        if (b < startNum) {
            b = 0
        } else if (b > maxNum / 2) {
            b = maxNum
        } else {
            b += -startNum
        }
        // Each component is masked to 8 bits before shifting, so R lands at bit nBits * 2 and G at
        // bit nBits.
        return 0xFF shl 24 or (r and 0xFF shl nBits * 2) or
                (g and 0xFF shl nBits) or (b and 0xFF)
    }

}
