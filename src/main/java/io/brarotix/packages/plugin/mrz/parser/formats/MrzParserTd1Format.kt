package io.brarotix.packages.plugin.mrz.parser.formats

import io.brarotix.packages.plugin.exceptions.InvalidMrzInputException
import io.brarotix.packages.plugin.models.mrzResult.MrzResultIcao
import io.brarotix.packages.plugin.models.mrzResult.MrzResultIcaoRaw
import io.brarotix.packages.plugin.mrz.parser.dataParsers.MrzParserCharactersRecognitionFixer

/**
 * Parser for Td1 format.
 *
 * Td1: A three-line field MRZ format with the first line containing the document code,
 * the issuing state, document number, and optional data; the second line containing dates,
 * sex and nationality; the third line containing the names; 30 characters per line.
 */
internal object MrzParserTd1Format {

    private const val linesCount = 3
    private const val linesLength = 30

    /**
     * Validates if the input is in Td1 format.
     *
     * @param input [List] List of MRZ lines
     *
     * @return [Boolean] if the input is in Td1 format
     */
    internal fun isValidInput(input: List<String>): Boolean {
        // Both the line count and every line's length must match; the fixed indexes in parse rely
        // on this and would otherwise throw on short lines.
        return input.size == linesCount && input.all {
            it.length == linesLength
        }
    }

    /**
     * Parses a MRZ input in Td1 format.
     *
     * This is a three-line field MRZ format with the first line containing the document code,
     * the issuing state, document number, and optional data.
     *
     * @param input [List] List of MRZ lines
     *
     * @return [MrzResultIcao] the parsed MRZ data
     *
     * @throws InvalidMrzInputException if input is not Td1 format
     */
    internal fun parse(input: List<String>): MrzResultIcao {
        if (!isValidInput(input)) {
            throw InvalidMrzInputException()
        }

        // Safe because isValidInput passed: exactly three lines of 30 characters each.
        val (rawLine1, rawLine2, rawLine3) = input

        val fix = MrzParserCharactersRecognitionFixer

        val documentTypeCode = fix.fixDocumentType(rawLine1.take(2))
        val issuingState = fix.fixIssuingStateCode(rawLine1.substring(2, 5))
        var documentNumber = rawLine1.substring(5, 14)
        var documentNumberCheckDigit = fix.fixCheckDigit(rawLine1[14].toString())
        // A "<" in the check digit position marks a document number longer than 9 characters. For
        // example, if the first filler after index 15 is at index 21, characters 15 to 19 are
        // appended to the number and index 20 becomes its check digit.
        if (documentNumberCheckDigit == "<") {
            // The document number continues in the optional data field, up to the filler that
            // follows it; the character before that filler is taken as its check digit.
            val endIndex = rawLine1.indexOf('<', 16).let { if (it == -1) linesLength else it } - 1
            val documentNumberSuffix = rawLine1.substring(15, endIndex)
            documentNumber += documentNumberSuffix
            documentNumberCheckDigit = fix.fixCheckDigit(rawLine1[endIndex].toString())
        }
        // Holds everything from index 15, including any document number overflow, because the
        // composite check covers the line exactly as printed.
        val rawLine1Optional = rawLine1.drop(15)

        val dateOfBirth = fix.fixDate(rawLine2.take(6))
        val dateOfBirthCheckDigit = fix.fixCheckDigit(rawLine2[6].toString())

        val sex = fix.fixSex(rawLine2[7].toString())

        val expiryDate = fix.fixDate(rawLine2.substring(8, 14))
        val expiryCheckDigit = fix.fixCheckDigit(rawLine2[14].toString())

        val nationalityCountryCode = fix.fixNationalityCountryCodeRaw(rawLine2.substring(15, 18))
        // Positions 18 to 28; position 29 is the composite check digit.
        val rawLine2Optional = rawLine2.substring(18, 29)

        // Uses the 9-character number and the character at index 14 as printed, not the extended
        // number. Field order must stay as is or the composite check digit will not match.
        val compositeData =
            rawLine1.substring(5, 14) +
            fix.fixCheckDigit(rawLine1[14].toString()) +
            rawLine1Optional +
            dateOfBirth +
            dateOfBirthCheckDigit +
            expiryDate +
            expiryCheckDigit +
            rawLine2Optional
        val compositeCheckDigit = fix.fixCheckDigit(rawLine2[29].toString())

        val rawNameIdentifier = fix.fixNames(rawLine3)
        // The first part is the last name. firstNames is null when the field has no "<<"
        // separator.
        val (lastName, firstNames) = rawNameIdentifier.split("<<").run {
            Pair(get(0), getOrNull(1))
        }

        // The last argument is true only when the name field has no trailing filler "<", meaning
        // the names fill the field.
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
