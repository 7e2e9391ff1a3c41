package io.brarotix.packages.plugin.mrz.parser.formats

import io.brarotix.packages.plugin.exceptions.InvalidMrzInputException
import io.brarotix.packages.plugin.exceptions.InvalidOptionalDataException
import io.brarotix.packages.plugin.models.mrzResult.MrzResultIcao
import io.brarotix.packages.plugin.models.mrzResult.MrzResultIcaoRaw
import io.brarotix.packages.plugin.mrz.parser.calculator.MrzCheckDigitCalculator
import io.brarotix.packages.plugin.mrz.parser.dataParsers.MrzParserCharactersRecognitionFixer

/**
 * Parser for Td3 format.
 *
 * Td3: A two-line field MRZ format; 44 characters per line.
 */
internal object MrzParserTd3Format {

    private const val linesCount = 2
    private const val linesLength = 44

    /**
     * Validates if the input is in Td3 format.
     *
     * @param input [List] List of MRZ lines
     *
     * @return [Boolean] if the input is in Td3 format
     */
    internal fun isValidInput(input: List<String>): Boolean {
        return input.size == linesCount && input.all {
            it.length == linesLength
        }
    }

    /**
     * Parses a MRZ input in Td3 format.
     *
     * This is a two-line field MRZ format, with the names on the first line and the
     * document number, dates, sex, nationality and optional data on the second line.
     *
     * @param input [List] List of MRZ lines
     *
     * @return [MrzResultIcao] the parsed MRZ data
     *
     * @throws InvalidMrzInputException if input is not Td3 format
     * @throws InvalidOptionalDataException if the optional data check digit does not match
     */
    internal fun parse(input: List<String>): MrzResultIcao {
        if (!isValidInput(input)) {
            throw InvalidMrzInputException()
        }

        // Safe because isValidInput passed: two lines of 44 characters each.
        val rawLine1 = input[0]
        val rawLine2 = input[1]

        val fix = MrzParserCharactersRecognitionFixer

        val documentTypeCode = fix.fixDocumentType(rawLine1.take(2))
        val issuingState = fix.fixIssuingStateCode(rawLine1.substring(2, 5))

        // Names take all of line 1 after index 5, which is 39 characters.
        val rawNameIdentifier = fix.fixNames(rawLine1.substring(5))
        // The first part is the last name. firstNames is null when there is no "<<" separator.
        val (lastName, firstNames) = rawNameIdentifier.split("<<").run {
            Pair(get(0), getOrNull(1))
        }

        val documentNumber = rawLine2.substring(0, 9)
        val documentNumberCheckDigit = fix.fixCheckDigit(rawLine2[9].toString())

        val nationalityCountryCode = fix.fixNationalityCountryCodeRaw(rawLine2.substring(10, 13))
        val dateOfBirth = fix.fixDate(rawLine2.substring(13, 19))
        val dateOfBirthCheckDigit = fix.fixCheckDigit(rawLine2[19].toString())

        val sex = fix.fixSex(rawLine2[20].toString())

        val expiryDate = fix.fixDate(rawLine2.substring(21, 27))
        val expiryCheckDigit = fix.fixCheckDigit(rawLine2[27].toString())

        // Positions 28 to 41 hold the optional data.
        val rawOptional = rawLine2.substring(28, 42)
        // Not passed through fixCheckDigit, so a filler "<" stays as is. This makes toIntOrNull
        // return null below and skips the check.
        val rawOptionalCheckDigit = rawLine2[42].toString()

        // The optional check digit is part of the composite data as printed. Field order must stay
        // as is or the composite check will fail.
        val compositeData =
            documentNumber +
            documentNumberCheckDigit +
            dateOfBirth +
            dateOfBirthCheckDigit +
            expiryDate +
            expiryCheckDigit +
            rawOptional +
            rawOptionalCheckDigit
        // Position 43, the last character of line 2.
        val compositeCheckDigit = fix.fixCheckDigit(rawLine2[43].toString())

        val raw = MrzResultIcaoRaw(
            documentTypeCode,
            issuingState,
            documentNumber,
            documentNumberCheckDigit,
            dateOfBirth,
            dateOfBirthCheckDigit,
            sex,
            expiryDate,
            expiryCheckDigit,
            nationalityCountryCode,
            firstNames,
            lastName,
            compositeData,
            compositeCheckDigit,
            !rawNameIdentifier.endsWith('<')
        ).also {
            // The optional data check digit is verified only when it is a digit.
            rawOptionalCheckDigit.toIntOrNull()?.let { checkDigit ->
                val calculatedCheckDigit = MrzCheckDigitCalculator.getCheckDigit(rawOptional)
                // Runs before verifyCheckDigits, so an optional data mismatch is reported ahead of
                // any other check digit error.
                if (checkDigit != calculatedCheckDigit) {
                    throw InvalidOptionalDataException()
                }
            }
            it.verifyCheckDigits()
        }

        return raw.parseToMrzResult()
    }
}
