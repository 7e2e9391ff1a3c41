package io.brarotix.packages.plugin.extensions

import kotlin.experimental.xor

object ByteUtils {
    private const val HEX_CHARS = "0123456789ABCDEF"
    private val HEX_CHARS_ARRAY = HEX_CHARS.toCharArray()

    internal fun String.hexToBytes(): ByteArray {
        // Odd length is rejected, since each byte takes exactly two hex digits; "0A1F" gives
        // [0x0A, 0x1F].
        require(this.length % 2 == 0)
        return this.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * Lowercase output, unlike Byte.toHexString below, which uses uppercase digits.
     */
    internal fun ByteArray.toHexString(): String =
        this.joinToString("") { "%02x".format(it) }

    // Flips the lowest bit of every byte whose set-bit count is even, giving each byte odd parity
    internal fun ByteArray.adjustParityBits(): ByteArray {
        val result = this.copyOf()
        for (b in result.indices) {
            var bits = 0
            for (bb in 0..7)
                bits += result[b].toInt().shr(bb) and 1
            if (bits % 2 == 0) result[b] = result[b].xor(1)
        }
        return result
    }

    internal fun Byte.toHexString() = buildString {
        val octet = this@toHexString.toInt()
        // The mask drops the sign-extended high bits, so byte -1 gives indexes 15 and 15, "FF".
        val firstIndex = (octet and 0xF0) ushr 4
        val secondIndex = octet and 0x0F

        append(HEX_CHARS_ARRAY[firstIndex])
        append(HEX_CHARS_ARRAY[secondIndex])
    }

    // Appends 0x80 followed by zero bytes until the size is a multiple of paddingLength
    internal fun ByteArray.adjustPadding(paddingLength: Int): ByteArray {
        val mutable = this.toMutableList()
        // The 0x80 marker is always added, so input already a multiple of paddingLength gains a
        // whole extra block.
        mutable.add(0x80.toByte())
        while (mutable.size % paddingLength != 0) {
            mutable.add(0x00.toByte())
        }
        return mutable.toByteArray()
    }

    /**
     * Reads otherList at every index of this array, so otherList must be at least as long.
     */
    internal fun ByteArray.xOr(otherList: ByteArray): ByteArray =
        this.mapIndexed { index, firstByte ->
            firstByte.xor(otherList[index])
        }.toByteArray()

    // Strips trailing zero bytes and the 0x80 marker; returns the input unchanged if no marker is found
    internal fun ByteArray.unpad(): ByteArray {
        var endIndex = this.size - 1
        // Scans back past zero bytes only; an all-zero or empty array leaves endIndex at -1.
        while (endIndex >= 0 && this[endIndex] == 0x00.toByte())
            endIndex--
        return if (endIndex >= 0 && this[endIndex] == 0x80.toByte())
            this.copyOfRange(0, endIndex)
        else this
    }

    /**
     * Goes through hex text, so more than four bytes, or a top bit set in a four-byte value,
     * overflows Int and throws.
     */
    internal fun ByteArray.toInt(): Int =
        this.toHexString().toInt(16)

    internal fun ByteArray.toLong(): Long =
        this.toHexString().toLong(16)

    internal fun ByteArray.toUnsignedIntegersList(): List<Int> {
        return this.map { byte ->
            byte.toInt().and(0xFF)
        }
    }

    internal fun List<Int>.toSignedByteArray(): ByteArray {
        return this.map { it.toUInt() }.map { it.toByte() }.toByteArray()
    }
}
