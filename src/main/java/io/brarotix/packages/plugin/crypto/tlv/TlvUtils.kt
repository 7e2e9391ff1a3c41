/*
 * Builds and parses BER-style tag-length-value bytes. encodeToBytes appends a short or long-form
 * length between the tag and the value. decode walks the input front to back, reading a tag, then
 * a length, then a value, and keeps going until the input is used up. An empty input gives an
 * empty list.
 */
package io.brarotix.packages.plugin.crypto.tlv

import io.brarotix.packages.plugin.extensions.ByteUtils
import java.nio.ByteBuffer
import kotlin.experimental.and

object TlvUtils {

    internal fun encodeToBytes(type: ByteArray, value: ByteArray): ByteArray {
        return type + value.size.encodeLength() + value
    }

    private fun Int.encodeLength(): ByteArray {
        val length = this
        // Lengths of 32767 or more are rejected. Below that, the three branches give 1, 2 or 3
        // length bytes.
        require(length < 32767) { "TLV length not supported" }

        val lengthBytes: ByteArray

        // Example: 100 gives 64, 200 gives 81 C8, and 300 gives 82 01 2C.
        if (length < 128) {
            lengthBytes = byteArrayOf(length.toByte()) // 128 ->  -2^7
        } else if (length < 256) {
            lengthBytes = ByteArray(2)
            lengthBytes[0] = 0x81.toByte()
            ByteBuffer.wrap(lengthBytes, 1, 1).put(length.toByte())
        } else {
            lengthBytes = ByteArray(3)
            lengthBytes[0] = 0x82.toByte()
            ByteBuffer.wrap(lengthBytes, 1, 2).putShort(length.toShort())
        }
        return lengthBytes
    }

    internal fun decode(encodedTlv: ByteArray): List<Tlv> {
        val result = mutableListOf<Tlv>()
        var currentIndex = 0
        var type: ByteArray
        var length: Int
        var value: ByteArray

        while (currentIndex < encodedTlv.size) {
            // The tag must be followed by at least one byte, or require throws.
            val tagEnd = currentIndex + getTagBytesCount(encodedTlv, currentIndex)
            require(tagEnd < encodedTlv.size) { "TLV tag exceeds data" }
            type = encodedTlv.copyOfRange(currentIndex, tagEnd)

            // the length bytes follow the optional length prefix byte
            var lengthStart = tagEnd
            val (lengthBytesCount, hasLengthPrefix) = getLengthBytesCount(encodedTlv, lengthStart)
            // With a long-form prefix such as 81, the prefix is skipped and the next
            // lengthBytesCount bytes hold the length. In short form, the single byte at tagEnd is
            // itself the length.
            if (hasLengthPrefix) lengthStart++
            require(lengthBytesCount <= encodedTlv.size - lengthStart) { "TLV length exceeds data" }
            val valueStart = lengthStart + lengthBytesCount
            val lengthData = encodedTlv.copyOfRange(lengthStart, valueStart)

            length = with(ByteUtils) { lengthData.toInt() }
            require(length >= 0) { "TLV length not supported" }
            // A declared length longer than the bytes that remain is cut at the end of the input.
            // value can then be shorter than length, and the loop ends.
            var end = if (length > encodedTlv.size - valueStart)
                encodedTlv.size
            else
                valueStart + length

            value = encodedTlv.copyOfRange(valueStart, end)

            result.add(
                Tlv(
                    type,
                    length,
                    value,
                    encodedTlv.copyOfRange(currentIndex, end)
                )
            )
            currentIndex = end
        }

        return result
    }

    internal fun getTagBytesCount(data: ByteArray, i: Int): Int {
        // If the low five bits of the first byte are all set, the tag spans more bytes. Each
        // following byte with bit 8 set adds one more. Example: 9F 81 01 gives 3, and 5F 24 gives
        // 2. The scan stops at i+9.
        if (data[i] and 0x1F.toByte() == 0x1F.toByte()) {
            var bytes = 2
            for (index in (i + 1 until minOf(i + 10, data.size))) {
                if (data[index] and 0x7F.inv().toByte() == 0x80.toByte())
                    bytes++
                else
                    break
            }
            return bytes
        } else
            return 1
    }

    /**
     * @return kotlin.Pair<Int, Boolean>, where the first element is the number of bytes, and
     * the second element is boolean value == whether the item has the multiplicator byte
     */
    internal fun getLengthBytesCount(data: ByteArray, i: Int): kotlin.Pair<Int, Boolean> {
        // Example: 82 gives (2, true), and 05 gives (1, false).
        return if (data[i] and 0x7F.inv().toByte() == 0x80.toByte()) {
            Pair<Int, Boolean>((data[i] and 0x7F.toByte()).toInt(), true)
        } else {
            Pair<Int, Boolean>(1, false)
        }
    }

}
