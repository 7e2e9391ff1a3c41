/*
 * Models an NFC-read travel document chip: a factory picks the card subclass from the MRZ key,
 * companion helpers read a whole elementary file by short ID, and the read methods store the
 * decoded common files in mutable fields. Subclasses supply the application ID and data-group
 * reading. toJson asserts that EF.COM, EF.SOD and the photo were read beforehand, while
 * EF.CardAccess may be absent.
 */
package io.brarotix.packages.plugin.mrtd.cards

import io.brarotix.packages.plugin.crypto.tlv.Tlv
import io.brarotix.packages.plugin.crypto.tlv.TlvUtils
import io.brarotix.packages.plugin.extensions.ByteUtils
import io.brarotix.packages.plugin.extensions.ListTlvUtils
import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.mrtd.cards.driversLicenseCard.DriversLicenseCard
import io.brarotix.packages.plugin.mrtd.cards.elementaryFiles.EFCardAccess
import io.brarotix.packages.plugin.mrtd.cards.elementaryFiles.EFCom
import io.brarotix.packages.plugin.mrtd.cards.elementaryFiles.EFSod
import io.brarotix.packages.plugin.mrtd.cards.icaoCard.IcaoCard
import io.brarotix.packages.plugin.mrz.mrzKey.DriversLicenseMrzKey
import io.brarotix.packages.plugin.mrz.mrzKey.MrzKey
import io.brarotix.packages.plugin.nfc.iso7816.ICApi
import io.brarotix.packages.plugin.services.logging.LoggingService
import kotlin.reflect.KFunction

abstract class MrtdCard(internal val documentType: DocumentType) {

    internal var efCardAccess: EFCardAccess? = null

    internal var efCom: EFCom? = null

    internal var efSod: EFSod? = null

    internal var photoFile: ByteArray? = null

    companion object {
        /**
         * Driver's licence keys yield DriversLicenseCard and every other key yields IcaoCard, both
         * built from the key's document type.
         */
        internal fun getCardByMrzKey(mrzKey: MrzKey): MrtdCard {
            return if (mrzKey is DriversLicenseMrzKey) {
                DriversLicenseCard(mrzKey.documentType)
            } else {
                IcaoCard(mrzKey.documentType)
            }
        }

        /**
         * Returns the full TLV-encoded file, header included, or null when the first read returns
         * nothing; isOptional is passed on as ignoreNotFound.
         */
        internal suspend fun readElementaryFile(shortId: Int, tag: ByteArray?, isOptional: Boolean = false): ByteArray? {
            val tlv = selectAndReadFirstBytes(shortId, tag, isOptional) ?: return null
            return readRemainingBytes(tlv)
        }

        // Reads the first 8 bytes of the file, enough to decode the TLV header
        private suspend fun selectAndReadFirstBytes(shortId: Int, tag: ByteArray?, isOptional: Boolean): Tlv? {
            val data = ICApi.readElementaryFileByShortId(shortId, 8, ignoreNotFound = isOptional) ?: return null
            val dataTlvList = TlvUtils.decode(data)
            // With no tag the first decoded TLV is used, and first() throws if nothing decoded.
            return if (tag == null) {
                dataTlvList.first()
            } else {
                with(ListTlvUtils) { dataTlvList.findType(tag) }
            }
        }

        private suspend fun readRemainingBytes(tlv: Tlv): ByteArray {
            // Total size is the header size plus the declared value length
            val length = tlv.length + tlv.data.size - tlv.value.size
            var bytes = tlv.data.clone()
            // The first 8 bytes are already held, so 296 remain in that example.
            var lengthLeft = length - 8
            var offset = 0
            while (lengthLeft > 0) {
                // The offset is the count of bytes held so far, 8 on the first pass of the
                // example.
                offset = length - lengthLeft
                // More than 256 left reads 256, otherwise at most 128: 296 left reads 256 at
                // offset 8, then 40 at offset 264.
                val le = if (lengthLeft <= 256) {
                    lengthLeft.coerceAtMost(128)
                } else {
                    256
                }
                val readBytes = ICApi.readSelectedElementaryFile(le, offset)
                bytes = bytes + readBytes
                // Subtracting the bytes actually returned lets a short read continue at the next
                // offset.
                lengthLeft -= readBytes.size
            }
            return bytes
        }
    }

    internal abstract val applicationId: ByteArray

    internal suspend fun readEFCardAccess() {
        LoggingService.log("Read EF Card Access")
        // !! makes this file mandatory: a null result throws.
        val efCardAccessTlv = readElementaryFile(EFCardAccess.shortId, EFCardAccess.type)!!
        efCardAccess = EFCardAccess(efCardAccessTlv)
    }

    internal suspend fun readEFCom() {
        LoggingService.log("Read EF Com")
        val efComTlv = readElementaryFile(EFCom.shortId, EFCom.type)!!
        efCom = EFCom(efComTlv)
    }

    internal suspend fun readEFSod() {
        LoggingService.log("Read EF Sod")
        val efSodTlv = readElementaryFile(EFSod.shortId, EFSod.type)!!
        efSod = EFSod(efSodTlv)
    }

    internal abstract suspend fun readDatagroups(callback: KFunction<Unit>)

    open fun toJson(): Map<String, Any?> {
        // EF.CardAccess stays null in the output when it was not read.
        val efCardAccessJson = with(ByteUtils) { efCardAccess?.data?.toUnsignedIntegersList() }
        return with(ByteUtils) {
            mapOf(
                "document_type" to documentType.toString(),
                "ef_card_access_data" to efCardAccessJson,
                "ef_com_data" to efCom!!.data.toUnsignedIntegersList(),
                "ef_sod_data" to efSod!!.data.toUnsignedIntegersList(),
                "photo_file_data" to photoFile!!.toUnsignedIntegersList(),
            )
        }
    }
}
