/*
 * Holds decoded pixels with their dimensions; equals and hashCode are overridden because the data
 * class defaults would compare the IntArray by reference.
 */
package io.brarotix.packages.plugin.utils.photoUtil.jj2000

data class Bitmap(val pixels: IntArray, val width: Int, val height: Int) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Bitmap

        // contentEquals compares element by element, so separately built arrays with the same
        // pixels are equal.
        if (!pixels.contentEquals(other.pixels)) return false
        if (width != other.width) return false
        if (height != other.height) return false

        return true
    }

    override fun hashCode(): Int {
        // contentHashCode agrees with contentEquals, so equal bitmaps get equal hashes.
        var result = pixels.contentHashCode()
        result = 31 * result + width
        result = 31 * result + height
        return result
    }
}
