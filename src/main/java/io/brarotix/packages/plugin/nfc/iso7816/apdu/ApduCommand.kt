/*
 * Builds a command APDU from four header bytes, optional data and an optional expected response
 * length ne, and writes it out as header, Lc, data, Le; toString shows those same bytes in hex.
 */
package io.brarotix.packages.plugin.nfc.iso7816.apdu

import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString

import java.nio.ByteBuffer
import java.nio.ByteOrder

class ApduCommand(
    val cla: Byte,
    val ins: Byte,
    val p1: Byte,
    val p2: Byte,
    val ne: Int? = null,
    val data: ByteArray? = null
) {

    private fun getRawHeaderBytes() = byteArrayOf(cla, ins, p1, p2)

    /**
     * Missing or empty data gives no Lc field at all.
     */
    private fun getLc(): ByteArray {
        val dataArray = data
        if (dataArray == null || dataArray.isEmpty()) {
            return byteArrayOf()
        }
        // getLe uses the same test, so Lc and Le never mix short and extended form; 300 data bytes
        // give Lc 00 01 2C.
        val isExtended = dataArray.size > 255 || (ne ?: 0) > 256

        return if (!isExtended) {
            byteArrayOf(dataArray.size.toByte())
        } else {
            ByteBuffer.allocate(3).order(ByteOrder.BIG_ENDIAN)
                .put(0x00)
                .putShort(dataArray.size.toShort())
                .array()
        }
    }

    private fun getLe(): ByteArray {
        val neValue = ne ?: return byteArrayOf()
        if (neValue == 0) {
            return byteArrayOf(0x00)
        }

        val isExtended = neValue > 256 || (data?.size ?: 0) > 255
        val lcIsEmpty = data == null || data.isEmpty()

        return if (!isExtended) {
            // In short form, ne 256 is sent as 00 and ne 200 is sent as C8.
            byteArrayOf(if (neValue == 256) 0x00 else neValue.toByte())
        } else {
            // Extended Le gets a leading 00 only when no Lc comes before it, so ne 512 with no
            // data gives 00 02 00.
            ByteBuffer.allocate(if (lcIsEmpty) 3 else 2).order(ByteOrder.BIG_ENDIAN).apply {
                if (lcIsEmpty) {
                    put(0x00)
                }
                // Ne of 65536 is encoded as 0000; in this branch 256 is only reached when data
                // forces the extended form, and is encoded as 0100.
                putShort((if (neValue == 65536) 0x00 else neValue).toShort())
            }.array()
        }
    }

    internal fun toBytes(): ByteArray {
        return getRawHeaderBytes() + getLc() + (data?.toList() ?: emptyList()) + getLe()
    }

    override fun toString(): String {
        return toBytes().toHexString()
    }
}
