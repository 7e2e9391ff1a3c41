package io.brarotix.packages.plugin.mrz.parser.formats

import io.brarotix.packages.plugin.exceptions.InvalidMrzInputException
import io.brarotix.packages.plugin.models.mrzResult.MrzResultIcao
import io.brarotix.packages.plugin.models.mrzResult.MrzResultIcaoRaw
import io.brarotix.packages.plugin.mrz.parser.dataParsers.MrzParserCharactersRecognitionFixer

/**
 * Parser for Td2 format.
 *
 * Td2: A two-line field MRZ format, with the first line containing the document code,
 * the issuing state and the names; 36 characters per line.
 */
internal object MrzParserTd2Format {

    private const val linesCount = 2
    private const val linesLength = 36

    /**
     * Validates if the input is in Td2 format.
     *
     * @param input [List] List of MRZ lines
     *
     * @return [Boolean] if the input is in Td2 format
     */
    internal fun isValidInput(input: List<String>): Boolean {
        return input.size == linesCount && input.all {
            it.length == linesLength
        }
    }

    /**
     * Parses a MRZ input in Td2 format.
     *
     * This is a two-line field MRZ format, with the names on the first line and the
     * document number, dates, sex, nationality and optional data on the second line.
     *
     * @param input [List] List of MRZ lines
     *
     * @return [MrzResultIcao] the parsed MRZ data
     *
     * @throws InvalidMrzInputException if input is not Td2 format
     */
    internal fun parse(input: List<String>): MrzResultIcao {
        if (!isValidInput(input)) {
            throw InvalidMrzInputException()
        }

        // Safe because isValidInput passed: exactly two lines of 36 characters each.
        val (rawLine1, rawLine2) = input

        val fix = MrzParserCharactersRecognitionFixer

        val documentTypeCode = fix.fixDocumentType(rawLine1.take(2))
        val issuingState = fix.fixIssuingStateCode(rawLine1.substring(2, 5))

        // Names run from index 5 to the end of line 1, which is 31 characters.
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

        // Positions 28 to 34; position 35 is the composite check digit.
        val rawOptional = rawLine2.substring(28, 35)

        // Field order follows the line layout and must not change, or the composite check digit
        // will not match.
        val compositeData =
            documentNumber +
            documentNumberCheckDigit +
            dateOfBirth +
            dateOfBirthCheckDigit +
            expiryDate +
            expiryCheckDigit +
            rawOptional
        val compositeCheckDigit = fix.fixCheckDigit(rawLine2[35].toString())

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
        ).also { it.verifyCheckDigits() }

        return raw.parseToMrzResult()
    }
}
