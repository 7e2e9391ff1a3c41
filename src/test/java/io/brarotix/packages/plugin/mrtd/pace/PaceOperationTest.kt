/*
 * Checks PACE against a published worked example in two ways. A full session run from an MRZ key
 * must yield the expected AES secure-messaging cipher and a send sequence counter of 16 zero
 * bytes. The generic mapping step must give nonce·G + H on brainpoolP256r1. The session test
 * builds PaceOperation from PaceICApiMock, the fixed PACE information and EcdhKeyHelperMock, then
 * compares the returned MrtdSecureMessage as a whole.
 */
package io.brarotix.packages.plugin.mrtd.pace

import io.brarotix.packages.plugin.crypto.ecdhKeyHelper.EcdhKeyHelperMock
import io.brarotix.packages.plugin.extensions.ByteUtils.hexToBytes
import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.mrtd.pace.icapi.PaceICApiMock
import io.brarotix.packages.plugin.mrtd.securemessage.AesSecureMessageCipher
import io.brarotix.packages.plugin.mrtd.securemessage.AesSendSequenceCounter
import io.brarotix.packages.plugin.mrtd.securemessage.MrtdSecureMessage
import io.brarotix.packages.plugin.mrz.mrzKey.IcaoMrzKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigInteger
import java.time.LocalDateTime

/**
 * ICAO 9303 part 11, appendix G.1: PACE, ECDH generic mapping on brainpoolP256r1 with AES-128,
 * MRZ key T22000129<3 640812 5 101031 3.
 */
class PaceOperationTest {
    private val paceInfo = PaceInformation("04007F00070202040202".hexToBytes(), byteArrayOf(0x0D))

    @Test
    fun sessionOfTheWorkedExample() = runBlocking {
        val key = IcaoMrzKey(
            "T22000129", 3, LocalDateTime.of(1964, 8, 12, 0, 0), 5,
            LocalDateTime.of(2010, 10, 31, 0, 0), 3, DocumentType.IdCard, "UTO"
        )
        val session = PaceOperation(PaceICApiMock(), paceInfo, EcdhKeyHelperMock("brainpoolP256r1")).initSession(key)

        // The expected session holds the two 16-byte AES keys from the example and a send sequence
        // counter that starts at zero.
        val expected = MrtdSecureMessage(
            AesSecureMessageCipher("F5F0E35C0D7161EE6724EE513A0D9A7F".hexToBytes(), "FE251C7858B356B24514B3BD5F4297D1".hexToBytes()),
            AesSendSequenceCounter(ByteArray(16))
        )
        assertEquals(expected, session)
    }

    @Test
    fun theMappedGeneratorIsNonceTimesGPlusTheSharedPoint() {
        val helper = EcdhKeyHelperMock("brainpoolP256r1")
        val g = helper.domainParameters.g
        // H is a known point, 7·G, so the expected generator can be worked out separately with
        // plain point arithmetic.
        val h = g.multiply(BigInteger.valueOf(7)).normalize()
        // the nonce is an unsigned number, also when its first bit is set
        for (nonce in listOf("3F00C4D39D153F2B2A214A078D899B22", "9509FE5FC699E465075EAD3A0AF1608B")) {
            // BigInteger(hex, 16) reads the nonce as non-negative, so the second nonce, whose
            // first byte 0x95 has its top bit set, still gives a positive scalar.
            val expected = g.multiply(BigInteger(nonce, 16)).add(h).normalize()
            // calculateMappedGenerator takes H in uncompressed encoding and the raw nonce bytes
            // and returns an encoded point, which decodePoint turns back into a point so the two
            // can be compared.
            assertEquals(expected, helper.domainParameters.curve.decodePoint(helper.calculateMappedGenerator(h.getEncoded(false), nonce.hexToBytes())))
        }
    }
}
