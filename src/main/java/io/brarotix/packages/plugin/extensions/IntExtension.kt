/*
 * Turns an Int into its big-endian bytes with leading zero bytes dropped, so 256 gives [0x01,
 * 0x00] and 0 gives an empty array.
 */
package io.brarotix.packages.plugin.extensions

import java.nio.ByteBuffer

object IntExtension {
    internal fun Int.toByteArray(): ByteArray {
        val origin = ByteBuffer.allocate(Int.SIZE_BYTES).putInt(this).array()
        val leadingZerosCount = origin.takeWhile { it == 0.toByte() }.size
        return origin.copyOfRange(leadingZerosCount, origin.size)
    }
}
