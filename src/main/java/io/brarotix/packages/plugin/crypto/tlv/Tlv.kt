/*
 * Holds one decoded TLV element: the tag bytes, the declared length, the value bytes, and the raw
 * bytes of the whole element. Equality compares all four fields by array content, not by
 * reference.
 */
package io.brarotix.packages.plugin.crypto.tlv

data class Tlv(
    val type: ByteArray,
    val length: Int,
    val value: ByteArray,
    val data: ByteArray
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Tlv

        if (!type.contentEquals(other.type)) return false
        if (length != other.length) return false
        if (!value.contentEquals(other.value)) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    /**
     * The hash leaves out data. Elements that differ only in data still hash alike, which stays
     * consistent with equals.
     */
    override fun hashCode(): Int {
        var result = type.contentHashCode()
        result = 31 * result + length
        result = 31 * result + value.contentHashCode()
        return result
    }
}
