/*
 * Wraps the two trailing status bytes of an APDU response, parses them from a byte array and
 * classifies them against named constants. fromBytes reads two bytes at an offset, while isSuccess
 * and isNotFound are fixed once at construction using data-class equality on both bytes.
 */
package io.brarotix.packages.plugin.nfc.iso7816.apdu

import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString

/**
 * Class to hold response status bytes of an APDU.
 */
data class StatusWord(val sw1: Byte, val sw2: Byte) {
    /**
     * Any 61 xx counts as success whatever sw2 is, so 61 10 is treated like 90 00.
     */
    internal val isSuccess: Boolean = this == success || sw1 == sw1SuccessWithRemainingBytes

    internal val isNotFound: Boolean = this == notFound

    override fun toString(): String {
        return "sw1=${sw1.toHexString()} sw2=${sw2.toHexString()}"
    }

    companion object {
        const val sw1SuccessWithRemainingBytes: Byte = 0x61
        val success: StatusWord = StatusWord(sw1 = 0x90.toByte(), sw2 = 0x0.toByte())
        val notFound: StatusWord = StatusWord(sw1 = 0x6A.toByte(), sw2 = 0x82.toByte())
        val securityConditionNotSatisfied: StatusWord = StatusWord(sw1 = 0x69.toByte(), sw2 = 0x82.toByte())
        val conditionsOfUseNotSatisfied: StatusWord = StatusWord(sw1 = 0x69.toByte(), sw2 = 0x85.toByte())
        val wrongLength: StatusWord = StatusWord(sw1 = 0x67.toByte(), sw2 = 0x0.toByte())
        val referencedDataNotFound: StatusWord = StatusWord(sw1 = 0x6A.toByte(), sw2 = 0x88.toByte())

        internal fun fromBytes(data: ByteArray, offset: Int = 0): StatusWord {
            // Two bytes must remain from offset onward: with data 01 61 10 and offset 1 the result
            // is 61 10, while offset 2 fails the second check.
            require(data.size >= 0x2) { "Argument length too small" }
            require(data.size - offset >= 0x2) { "Argument out of bounds" }
            return StatusWord(
                    sw1 = data[offset],
                    sw2 = data[offset + 1]
            )
        }
    }
}
