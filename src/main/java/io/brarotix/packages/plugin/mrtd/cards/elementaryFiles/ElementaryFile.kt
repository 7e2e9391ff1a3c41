package io.brarotix.packages.plugin.mrtd.cards.elementaryFiles

/**
 * Raw content of an elementary file read from the chip; subclasses parse it in their constructors.
 */
abstract class ElementaryFile(val data: ByteArray) {
    /**
     * Files of the same type with the same bytes are equal, so the cards holding them can compare
     * by content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class comparison keeps two different file types with identical bytes unequal, and
        // keeps equals symmetric across subclasses.
        if (other == null || javaClass != other.javaClass) return false
        return data.contentEquals((other as ElementaryFile).data)
    }

    override fun hashCode(): Int = data.contentHashCode()
}
