/*
 * Stands in for the card with fixed replies, so callers can run the exchange without NFC. setAt
 * does nothing, the nonce and the card token are constants, and sendKeyPoints parses a stored
 * reply using the same TLV and coordinate-splitting steps as the real implementation. None of the
 * methods checks its input against these constants.
 */
package io.brarotix.packages.plugin.mrtd.pace.icapi

import io.brarotix.packages.plugin.crypto.tlv.TlvUtils
import io.brarotix.packages.plugin.extensions.ByteUtils.hexToBytes
import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString
import io.brarotix.packages.plugin.extensions.IntExtension.toByteArray
import io.brarotix.packages.plugin.extensions.ListTlvUtils.findType
import org.bouncycastle.math.ec.ECCurve
import org.bouncycastle.math.ec.ECPoint

class PaceICApiMock : PaceICApi {

    override suspend fun setAt(at:ByteArray) {}

    override suspend fun getEncryptedNonce() : ByteArray? {
        return "95A3A016522EE98D01E76CB6B98B42C3".hexToBytes()
    }

    override suspend fun sendKeyPoints(
        curve: ECCurve,
        tPoint: ECPoint,
        tag: ByteArray,
        innerTag: ByteArray
    ) : ECPoint? {

        // A tag equal to 0x81 selects the first stored reply, and any other tag selects the
        // second. innerTag must name an object present in the chosen reply, or findType returns
        // null and `!!` throws.
        val tlvByteArray = if (tag.contentEquals(0x81.toByteArray()))
            "7C43824104824FBA91C9CBE26BEF53A0EBE7342A3BF178CEA9F45DE0B70AA601651FBA3F5730D8C879AAA9C9F73991E61B58F4D52EB87A0A0C709A49DC63719363CCD13C54".hexToBytes()
        else
            "7C438441049E880F842905B8B3181F7AF7CAA9F0EFB743847F44A306D2D28C1D9EC65DF6DB7764B22277A2EDDC3C265A9F018F9CB852E111B768B326904B59A0193776F094".hexToBytes()

        val tlv = TlvUtils.decode(tlvByteArray)
        val dynamicAuth = tlv.findType(0x7C.toByteArray())!!
        val innerTlv = TlvUtils.decode(dynamicAuth.value)
        val value = innerTlv.findType(innerTag)!!.value.drop(1).toByteArray()

        val x = value.take(value.size / 2).toByteArray()
        val y = value.drop(value.size / 2).toByteArray()

        return curve.createPoint(x.toHexString().toBigInteger(16), y.toHexString().toBigInteger(16))
    }

    override suspend fun verifyAuthToken(value: ByteArray) : ByteArray? {
        // The token passed in is ignored, so every call returns this same card token.
        return "3ABB9674BCE93C08".hexToBytes()
    }
}
