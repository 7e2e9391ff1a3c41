/*
 * Reads the supported-type list from an elementary file. The outer TLV tagged with the companion
 * type is decoded again, and the nested TLV with tag 0x5C supplies the bytes; either lookup
 * failing throws through !!.
 */
package io.brarotix.packages.plugin.mrtd.cards.elementaryFiles

import io.brarotix.packages.plugin.crypto.tlv.TlvUtils
import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString
import io.brarotix.packages.plugin.extensions.IntExtension.toByteArray
import io.brarotix.packages.plugin.extensions.ListTlvUtils.findType

class EFCom(data: ByteArray) : ElementaryFile(data) {
    val supportedTypes: List<String>

    init {
        val tlvs = TlvUtils.decode(data)
        val tlv = tlvs.findType(type)!!
        val nestedTlvs = TlvUtils.decode(tlv.value)
        // chunked(2) splits the hex string into two-character pieces, so a value rendering as
        // "6175" yields ["61", "75"].
        supportedTypes = nestedTlvs.findType(0x5C.toByteArray())!!.value
            .toHexString()
            .chunked(2)
    }

    companion object {
        const val shortId: Int = 0x1E // 00011110
        internal val type = 0x60.toByteArray()
    }
}
