/*
 * Checks MrzParser against ICAO specimens in several ways. It checks the fields read from a
 * two-line passport zone and a three-line identity card zone, and the MRZ key built from each. A
 * single wrong check digit must be refused with the exception type for its field. A document
 * number longer than nine characters must be read on into the optional data.
 */
package io.brarotix.packages.plugin.mrz.parser

import io.brarotix.packages.plugin.exceptions.InvalidDocumentNumberException
import io.brarotix.packages.plugin.exceptions.InvalidMrzInputException
import io.brarotix.packages.plugin.exceptions.InvalidMrzValueException
import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.models.mrzResult.Sex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import java.time.LocalDateTime

/** ICAO 9303 part 4 and 5 specimens: a TD3 passport and a TD1 identity card of Anna Maria Eriksson. */
class MrzParserTest {
    /**
     * TD3 has two lines of 44 characters, and TD1 three lines of 30.
     */
    private val td3 = listOf("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C36UTO7408122F1204159ZE184226B<<<<<10")
    private val td1 = listOf("I<UTOD231458907<<<<<<<<<<<<<<<", "7408122F1204159UTO<<<<<<<<<<<6", "ERIKSSON<<ANNA<MARIA<<<<<<<<<<")

    @Test
    fun specimensGiveTheirFields() {
        val passport = MrzParser.parseIcao(td3)
        assertEquals(DocumentType.Passport, passport.documentType)
        assertEquals("L898902C3", passport.documentNumber)
        assertEquals(6, passport.documentNumberCheckDigit)
        assertEquals("ERIKSSON", passport.surname)
        assertEquals("ANNA MARIA", passport.givenNames)
        assertEquals("UTO", passport.issuingStateCode)
        assertEquals("UTO", passport.nationalityCountryCode)
        assertEquals(LocalDateTime.of(1974, 8, 12, 0, 0), passport.dateOfBirth)
        assertEquals(LocalDateTime.of(2012, 4, 15, 0, 0), passport.expiryDate)
        assertEquals(Sex.Female, passport.sex)
        assertFalse(passport.nameTruncated)
        // The key joins number, check digit, birth date, check digit, expiry date and check digit:
        // L898902C3 6 740812 2 120415 9.
        assertEquals("L898902C3674081221204159", passport.toMrzKey().mrzInformation)

        // A line above the zone is skipped, so the parser must find the three zone lines itself.
        val card = MrzParser.parseIcao(listOf("some text above the zone") + td1)
        assertEquals(DocumentType.IdCard, card.documentType)
        assertEquals("D23145890", card.documentNumber)
        // On TD1, the number's check digit is the character right after it on the first line:
        // D231458907 gives 7.
        assertEquals(7, card.documentNumberCheckDigit)
        assertEquals("ERIKSSON", card.surname)
        assertEquals("ANNA MARIA", card.givenNames)
        assertEquals(LocalDateTime.of(1974, 8, 12, 0, 0), card.dateOfBirth)
        assertEquals(LocalDateTime.of(2012, 4, 15, 0, 0), card.expiryDate)
        // Here the key is D23145890 7 740812 2 120415 9, the same dates as the passport with the
        // card's number.
        assertEquals("D23145890774081221204159", card.toMrzKey().mrzInformation)
    }

    @Test
    fun oneWrongCheckDigitIsRefused() {
        // document number check digit 6 -> 5
        assertThrows(InvalidDocumentNumberException::class.java) {
            // Position 9 of the second TD3 line holds the document number's check digit.
            MrzParser.parseIcao(listOf(td3[0], td3[1].replaceRange(9, 10, "5")))
        }
        // composite check digit 6 -> 4
        assertThrows(InvalidMrzValueException::class.java) {
            // Position 29 of the TD1 middle line holds the composite check digit. A wrong value
            // there gives InvalidMrzValueException, not a field-specific exception.
            MrzParser.parseIcao(listOf(td1[0], td1[1].replaceRange(29, 30, "4"), td1[2]))
        }
        // document number check digit read as a filler, no digit after it on the line
        assertThrows(InvalidDocumentNumberException::class.java) {
            MrzParser.parseIcao(listOf("I<UTOD23145890<<<<<<<<<<<<<<<<", td1[1], td1[2]))
        }
        // a driving licence line whose check digit is read as a filler
        assertThrows(InvalidMrzInputException::class.java) {
            MrzParser.parseDutchDriversLicense("D1NLD15012345678K3X7QW2PLM4RT<")
        }
    }

    @Test
    fun aLongDocumentNumberEndsAtTheFillerAfterItsCheckDigit() {
        // number D23145890734 (check digit 9) continued in the optional data, then optional data 12345
        val card = MrzParser.parseIcao(listOf("I<UTOD23145890<7349<12345<<<<<", "7408122F1204159UTO<<<<<<<<<<<5", td1[2]))
        assertEquals("D23145890734", card.documentNumber)
        assertEquals(9, card.documentNumberCheckDigit)
    }
}
