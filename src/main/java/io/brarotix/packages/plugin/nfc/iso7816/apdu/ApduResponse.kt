/*
 * Holds a response APDU as a status word plus optional data; equals and hashCode compare data by
 * content, because arrays otherwise compare by identity.
 */
package io.brarotix.packages.plugin.nfc.iso7816.apdu

import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString

data class ApduResponse(
    val statusWord: StatusWord,
    val data: ByteArray?
) {

    internal companion object {
        /**
         * require rejects input shorter than two bytes; the last two bytes become the status word
         * and the rest become data, so a bare status word gives null data, not an empty array.
         */
        internal fun fromBytes(apduBytes: ByteArray): ApduResponse {
            require(apduBytes.size >= 2)
            val statusWord = StatusWord.fromBytes(apduBytes, apduBytes.size - 2)
            val data = if (apduBytes.size > 2) apduBytes.copyOfRange(0, apduBytes.size - 2) else null
            return ApduResponse(
                statusWord = statusWord,
                data = data
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApduResponse) return false

        if (statusWord != other.statusWord) return false
        if (data != null) {
            if (other.data == null) return false
            if (!data.contentEquals(other.data)) return false
        } else if (other.data != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = statusWord.hashCode()
        result = 31 * result + (data?.contentHashCode() ?: 0)
        return result
    }

    /**
     * Absent data prints as null.
     */
    override fun toString(): String {
        return "statusWord: $statusWord data:${this.data?.let{ it.toHexString() }}"
    }

}
