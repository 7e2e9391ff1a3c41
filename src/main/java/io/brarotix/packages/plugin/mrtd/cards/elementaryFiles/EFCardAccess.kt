/*
 * Decodes an elementary file as nested TLVs and keeps the first PACE entry found. The outer TLV
 * tagged with the companion type is decoded into entries, and each entry is decoded again. The
 * search stops at the first entry whose OID PaceInformation.isPaceOid accepts.
 */
package io.brarotix.packages.plugin.mrtd.cards.elementaryFiles

import io.brarotix.packages.plugin.crypto.tlv.TlvUtils
import io.brarotix.packages.plugin.extensions.IntExtension.toByteArray
import io.brarotix.packages.plugin.extensions.ListTlvUtils.findType
import io.brarotix.packages.plugin.mrtd.pace.PaceInformation

class EFCardAccess(data: ByteArray) : ElementaryFile(data) {
    val paceInformation: PaceInformation?

    init {
        val tlvs = TlvUtils.decode(data)
        // The !! throws NullPointerException when no TLV carries the type tag, so construction
        // fails instead of leaving paceInformation null.
        val securityInfos = tlvs.findType(type)!!
        val securityInfosSequence = TlvUtils.decode(securityInfos.value)

        var paceInformation: PaceInformation? = null
        for (securityInfoSequence in securityInfosSequence) {
            val securityInfo = TlvUtils.decode(securityInfoSequence.value)
            val oidTlv = securityInfo.findType(6.toByteArray(), true)
            if (oidTlv !== null && PaceInformation.isPaceOid(oidTlv.value)) {
                paceInformation = PaceInformation(
                    oidTlv.value,
                    securityInfo[2].value
                )
                break
            }
        }

        // Stays null when no entry holds a PACE OID, and also when the entry list is empty.
        this.paceInformation = paceInformation
    }

    companion object {
        const val shortId: Int = 0x1C
        internal val type = 0x31.toByteArray()
    }
}
