/*
 * Builds a BAC session from the MRZ key using the IC API and data utility mocks. It checks that
 * protect wraps plain commands into the exact secure-messaging bytes of the worked example, and
 * that unprotect checks and unwraps responses. Every protect and unprotect advances the session's
 * send sequence counter, as BAC secure messaging requires. The steps must therefore run in the
 * order shown, or each later MAC changes.
 */
package io.brarotix.packages.plugin.mrtd.bac

import io.brarotix.packages.plugin.exceptions.SecureMessageException
import io.brarotix.packages.plugin.extensions.ByteUtils.hexToBytes
import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString
import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.mrtd.bac.icapi.BacICApiMock
import io.brarotix.packages.plugin.mrz.mrzKey.IcaoMrzKey
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduCommand
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduResponse
import io.brarotix.packages.plugin.nfc.iso7816.apdu.StatusWord
import io.brarotix.packages.plugin.utils.dataUtil.DataUtilMock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime

/** ICAO 9303 part 11, appendix D: BAC with MRZ key L898902C<3 690806 1 940623 6, then secure messaging. */
class BacOperationTest {
    /**
     * The key holds the document number, birth date and expiry date, each with its check digit,
     * then the document type and issuing state.
     */
    private val key = IcaoMrzKey(
        "L898902C", 3, LocalDateTime.of(1969, 8, 6, 0, 0), 1,
        LocalDateTime.of(1994, 6, 23, 0, 0), 6, DocumentType.Passport, "UTO"
    )

    @Test
    fun sessionOfTheWorkedExampleProtectsAndUnprotectsItsApdus() = runBlocking {
        // The key's MRZ information joins number and check digit, birth date as yymmdd and check
        // digit, and expiry and check digit: 24 characters.
        assertEquals("L898902C<369080619406236", key.mrzInformation)
        // initSession answers a nullable session, and !! turns a missing one into a test failure.
        val session = BacOperation(BacICApiMock(), DataUtilMock()).initSession(key)!!

        // SELECT EF.COM: 00 A4 02 0C 02 01 1E
        val select = session.protect(ApduCommand(0x00, 0xA4.toByte(), 0x02, 0x0C, data = "011E".hexToBytes()))
        // The protected command sets the secure-messaging bits in its class byte and carries
        // encrypted data and a MAC.
        assertEquals("0CA4020C158709016375432908C044F68E08BF8B92D635FF24F800", select.toBytes().toHexString().uppercase())
        // The response holds only a status object and a MAC, so after unwrapping there is success
        // and no data.
        val selected = session.unprotect(ApduResponse.fromBytes("990290008E08FA855A5D4C50A8ED9000".hexToBytes()))
        assertEquals(StatusWord.success, selected.statusWord)
        assertNull(selected.data)

        // READ BINARY of the first four bytes: 00 B0 00 00 04
        val read = session.protect(ApduCommand(0x00, 0xB0.toByte(), 0x00, 0x00, ne = 4))
        // The expected length of 4 travels inside the 97 object, ahead of the MAC.
        assertEquals("0CB000000D9701048E08ED6705417E96BA5500", read.toBytes().toHexString().uppercase())
        val response = session.unprotect(
            ApduResponse.fromBytes("8709019FF0EC34F9922651990290008E08AD55CC17140B2DED9000".hexToBytes())
        )
        // The encrypted 87 object decrypts to the file's first four bytes.
        assertEquals("60145F01", response.data!!.toHexString().uppercase())

        // READ BINARY of 300 bytes: DO'97' carries the two-byte length 01 2C
        val long = session.protect(ApduCommand(0x00, 0xB0.toByte(), 0x00, 0x00, ne = 300))
        // Only the header, the two-byte expected length and the MAC tag are checked, since the
        // example gives no MAC for this command.
        assertTrue(long.toString(), long.toBytes().toHexString().uppercase().startsWith("0CB000000E9702012C8E08"))
    }

    @Test
    fun aTamperedResponseMacIsRefused() = runBlocking {
        // A fresh session is needed, and the protect must run first so the counter is where the
        // example's response expects it.
        val session = BacOperation(BacICApiMock(), DataUtilMock()).initSession(key)!!
        session.protect(ApduCommand(0x00, 0xA4.toByte(), 0x02, 0x0C, data = "011E".hexToBytes()))
        // A single MAC byte is changed, so checking the response throws SecureMessageException.
        assertThrows(SecureMessageException::class.java) {
            runBlocking { session.unprotect(ApduResponse.fromBytes("990290008E08FA855A5D4C50A8EE9000".hexToBytes())) }
        }
        // Ending on Unit makes runBlocking, and so the test method, return nothing, as JUnit
        // needs, instead of the exception that assertThrows answers.
        Unit
    }
}
