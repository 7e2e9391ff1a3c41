package io.brarotix.packages.plugin.mrtd.securemessage

import androidx.annotation.VisibleForTesting
import io.brarotix.packages.plugin.crypto.tlv.TlvUtils
import io.brarotix.packages.plugin.exceptions.SecureMessageException
import io.brarotix.packages.plugin.extensions.ByteUtils.adjustPadding
import io.brarotix.packages.plugin.extensions.ByteUtils.unpad
import io.brarotix.packages.plugin.extensions.IntExtension.toByteArray
import io.brarotix.packages.plugin.extensions.ListTlvUtils.findType
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduCommand
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduResponse
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ISO7816_CLA
import io.brarotix.packages.plugin.nfc.iso7816.securemessage.SecureMessage
import io.brarotix.packages.plugin.nfc.iso7816.securemessage.SecureMessageCipher

/**
    In cases where it is simpler to send an individual command using Secure Messaging
    (e.g. because general command chaining is not supported) the following modifications
    must be taken in account:
    - The command APDU shall not be chained.
    - The Secure Messaging data objects protecting the C-APDU shall encapsulate a plain
    C-APDU according to ISO/IEC 7816-4.
    - When Secure Messaging is used for additional authentication, ISO/IEC 7816-4 secure messaging shall be
    used to protect the plain C-APDU.
    This modification results in a data field CC instead of a MAC, which is constructed as
    follows
        CC = MAC( Tag xx Text, KMac )
 */
internal class MrtdSecureMessage(
    override val cipher: SecureMessageCipher, private val ssc: SendSequenceCounter
) : SecureMessage(cipher) {
    override suspend fun protect(command: ApduCommand): ApduCommand {
        val header = byteArrayOf(
            ISO7816_CLA.SM_HEADER_AUTHN.value,
            command.ins,
            command.p1,
            command.p2
        )
        val headerPadded = header.adjustPadding(cipher.blockSize)
        // The SSC is incremented before encryption and MAC, so both use the new value; unprotect
        // increments again for the response.
        ssc.increment()
        val do87 = getEncryptedData(command.data)
        val do97 = do97(command.ne)
        val mac = computeMac(headerPadded + do87 + do97)
        val do8E = do8E(mac)
        val data = do87 + do97 + do8E
        // The Le byte is sent as 0 because the expected length now travels inside DO'97'.
        return ApduCommand(ISO7816_CLA.SM_HEADER_AUTHN.value, command.ins, command.p1, command.p2, 0, data)
    }

    override suspend fun unprotect(response: ApduResponse): ApduResponse {
        // The counter is incremented even for error or empty responses, so it stays in step with
        // the card's counter.
        ssc.increment()
        // Responses with a failing status word or an empty data field are returned unchanged, with
        // no check. Null data falls through and fails at the next line.
        if (!response.statusWord.isSuccess || response.data?.isEmpty() == true) {
            return response
        }
        val listTlv = TlvUtils.decode(response.data!!)
        val do87 = listTlv.findType(0x87.toByteArray(), true)
        // The CC is computed over the raw DO'87' TLV bytes plus DO'99', and the expected status is
        // fixed at 90 00.
        val doCC = computeCC(do87?.data)
        // A missing DO'8E' throws a NullPointerException rather than a SecureMessageException.
        val do8E = listTlv.findType(0x8E.toByteArray())!!
        if (!doCC.contentEquals(do8E.value)) {
            throw SecureMessageException("RAPDU CC not verified")
        }
        // The first value byte of DO'87' is the padding indicator 01, so it is stripped before
        // decryption.
        val data = do87?.value?.drop(1)?.toByteArray()
        val dataDecrypted = if (data != null) {
            cipher.decrypt(data, ssc.toBytes()).unpad()
        } else null
        return ApduResponse(response.statusWord, dataDecrypted)
    }

    /**
     * 1. The data field DO'87' shall only be used if command data is present:
     * - If data exists, it is padded and encrypted using the session key KEnc and the encryption algorithm employed
     * by the sending entity.
     * 2. The value field of the TLV Tag 0'87' contains the byte string
     * - 01 || Enc(K Enc, padding padd the data field), if the APDU contains a data field.
     * - Empty string (TLV Tag 0'87' is omitted) if the APDU does not contain a data field.
     */
    @VisibleForTesting
    fun getEncryptedData(data: ByteArray?): ByteArray {
        // Null and empty data both leave DO'87' out, giving an empty array that adds nothing to
        // the MAC input.
        return if (data != null && data.isNotEmpty()) {
            val dataPadded = data.adjustPadding(cipher.blockSize)
            val dataEnc = cipher.encrypt(dataPadded, ssc.toBytes())
            do87(dataEnc)
        } else {
            byteArrayOf()
        }
    }

    /**
     * The MAC is calculated over the (eventually) padded command header and all constructed data objects.
     * - MAC(SSC || Cmd Header padd || DO'87' or `' || DO'97')
     */
    @VisibleForTesting
    fun computeMac(data: ByteArray) = cipher.mac(ssc.toBytes() + data)

    /**
     * The Response || MAC computation is done over DO87, DO99
     * The CC is computed over DO87, DO99
     * CC = MAC(SSC || DO87 ||DO99)  // where DO99 is [90 00]
     */
    private fun computeCC(data: ByteArray?): ByteArray {
        // DO'99' is built from 90 00 rather than from response.statusWord, which is already known
        // to be a success here.
        val do99 = do99(byteArrayOf(0x90.toByte(), 0x00))
        val tlv = if (data != null) data + do99 else do99
        return computeMac(tlv)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MrtdSecureMessage) return false
        // Two instances are equal only while their counters match, so the result changes after
        // each increment.
        return cipher == other.cipher && other.ssc.toBytes().contentEquals(ssc.toBytes())
    }

    override fun hashCode(): Int {
        var result = cipher.hashCode()
        result = 31 * result + ssc.toBytes().contentHashCode()
        return result
    }

}
