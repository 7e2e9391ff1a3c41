/*
 * Implements each card step by building an ISO 7816 APDU, sending it through
 * NfcProvider.transceive, and unpacking the reply. The three General Authenticate calls read the
 * reply the same way: decode the outer TLV, find the 0x7C object, decode its value, and take one
 * inner object by tag. The first two use the command-chaining class and verifyAuthToken uses the
 * plain no-SM class, so verifyAuthToken is the step that closes the chain. If the response, its
 * data field or a TLV element is missing, the `!!` operators throw NullPointerException rather
 * than returning null.
 */
package io.brarotix.packages.plugin.mrtd.pace.icapi

import io.brarotix.packages.plugin.crypto.tlv.TlvUtils
import io.brarotix.packages.plugin.extensions.ByteUtils.hexToBytes
import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString
import io.brarotix.packages.plugin.extensions.IntExtension.toByteArray
import io.brarotix.packages.plugin.extensions.ListTlvUtils.findType
import io.brarotix.packages.plugin.nfc.NfcProvider
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduCommand
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ISO7816_CLA
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ISO7816_INS
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ISO7816_P1_SELECT
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ISO7816_P2_SELECT
import io.brarotix.packages.plugin.services.logging.LoggingService
import org.bouncycastle.math.ec.ECCurve
import org.bouncycastle.math.ec.ECPoint

class PaceICApiImpl : PaceICApi {

    override suspend fun setAt(at:ByteArray) {
        LoggingService.log("Set AT")

        val command = ApduCommand(
            ISO7816_CLA.NO_SM.value,
            ISO7816_INS.MANAGE_SECURITY_ENV.value,
            0xC1.toByte(),
            0xA4.toByte(),
            data = at
        )

        // Any response from the card is dropped, so this step gives the caller no card data.
        NfcProvider.transceive(command, "Set AT failed")
    }

    override suspend fun getEncryptedNonce() : ByteArray? {
        LoggingService.log("Get Encrypted Nonce")

        val data = "7C00".hexToBytes()

        val command = ApduCommand(
            ISO7816_CLA.COMMAND_CHAINING.value,
            ISO7816_INS.GENERAL_AUTHENTICATE.value,
            ISO7816_P1_SELECT.BY_ID.value,
            ISO7816_P2_SELECT.FIRST_RECORD.value,
            0,
            data = data
        )

        // The request carries only the fixed 0x7C wrapper, and the nonce comes back inside it
        // under inner tag 0x80.
        val er = NfcProvider.transceive(command, "Get Encrypted Nonce failed")

        // A null response or empty data field fails here with NullPointerException.
        val tlv = TlvUtils.decode(er!!.data!!)     
        val dynamicAuth = tlv.findType(0x7C.toByteArray())!!
        val innerTlv = TlvUtils.decode(dynamicAuth.value)
        val cipheredNonce = innerTlv.findType(0x80.toByteArray())!!

        return cipheredNonce.value
    }

    override suspend fun sendKeyPoints(
        curve: ECCurve,
        tPoint: ECPoint,
        tag: ByteArray,
        innerTag: ByteArray
    ) : ECPoint? {
        LoggingService.log("Send Key Points")

        // The key is encoded as an uncompressed point: a 0x04 prefix, then X, then Y, each padded
        // to the field length. On a 256-bit curve this gives 1 + 32 + 32 = 65 bytes.
        val keyPoint =  byteArrayOf(0x04) +
                tPoint.affineXCoord.encoded +
                tPoint.affineYCoord.encoded

        // The caller's tag labels the key object, which is then nested inside 0x7C.
        val dynamicData = TlvUtils.encodeToBytes(tag, keyPoint)
        val data = TlvUtils.encodeToBytes(0x7C.toByteArray(), dynamicData)

        val command = ApduCommand(
            ISO7816_CLA.COMMAND_CHAINING.value,
            ISO7816_INS.GENERAL_AUTHENTICATE.value,
            ISO7816_P1_SELECT.BY_ID.value,
            ISO7816_P2_SELECT.FIRST_RECORD.value,
            0,
            data = data
        )

        val er = NfcProvider.transceive(command, "Send Key Points failed")

        val tlv = TlvUtils.decode(er!!.data!!)
        val dynamicAuth = tlv.findType(0x7C.toByteArray())!!
        val innerTlv = TlvUtils.decode(dynamicAuth.value)
        // drop(1) removes the leading format byte, which assumes the card sent an uncompressed
        // point. A 65-byte value leaves 64 bytes.
        val value = innerTlv.findType(innerTag)!!.value.drop(1).toByteArray()

        // The remaining bytes split evenly into coordinates: of 64 bytes, the first 32 are X and
        // the last 32 are Y.
        val x = value.take(value.size / 2).toByteArray()
        val y = value.drop(value.size / 2).toByteArray()

        // Converting through hex and radix 16 keeps each coordinate non-negative, even when its
        // top byte has the high bit set.
        return curve.createPoint(x.toHexString().toBigInteger(16), y.toHexString().toBigInteger(16))
    }

    override suspend fun verifyAuthToken(value: ByteArray) : ByteArray? {
        LoggingService.log("Verify Auth Token")

        // The terminal's token is sent under tag 0x85, and the card's token is read back under tag
        // 0x86.
        val authToken = TlvUtils.encodeToBytes(0x85.toByteArray(), value)
        val data = TlvUtils.encodeToBytes(0x7C.toByteArray(),authToken)

        val command = ApduCommand(
            ISO7816_CLA.NO_SM.value,
            ISO7816_INS.GENERAL_AUTHENTICATE.value,
            ISO7816_P1_SELECT.BY_ID.value,
            ISO7816_P2_SELECT.FIRST_RECORD.value,
            0,
            data = data
        )

        val er = NfcProvider.transceive(command, "Verify Auth Token failed")

        val tlv = TlvUtils.decode(er!!.data!!)
        val dynamicAuth = tlv.findType(0x7C.toByteArray())!!
        val innerTlv = TlvUtils.decode(dynamicAuth.value)
        val chipToken = innerTlv.findType(0x86.toByteArray())!!

        return chipToken.value
    }
}
