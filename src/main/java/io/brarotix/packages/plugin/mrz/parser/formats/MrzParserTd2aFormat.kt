package io.brarotix.packages.plugin.mrz.parser.formats

import io.brarotix.packages.plugin.exceptions.InvalidMrzInputException
import io.brarotix.packages.plugin.models.mrzResult.MrzResultIcao
import io.brarotix.packages.plugin.models.mrzResult.MrzResultIcaoRaw
import io.brarotix.packages.plugin.mrz.parser.dataParsers.MrzFieldParser
import io.brarotix.packages.plugin.mrz.parser.dataParsers.MrzParserCharactersRecognitionFixer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Parser for Td2a format.
 *
 * Td2a: the French two-line field MRZ format; 36 characters per line; issuing state "FRA".
 * The date of expiry is not part of the MRZ and is computed from the date of issue.
 */
internal object MrzParserTd2aFormat {

    private const val linesCount = 2
    private const val linesLength = 36

    /**
     * Validates if the input is in Td2a format.
     *
     * @param input [List] List of MRZ lines
     *
     * @return [Boolean] if the input is in Td2a format
     */
    internal fun isValidInput(input: List<String>): Boolean {
        if (input.size != linesCount || !input.all { it.length == linesLength }) {
            return false
        }
        // Td2 input has the same shape, so only the "FRA" issuing state tells the two formats
        // apart.
        return input[0].substring(2, 5) == "FRA"
    }

    /**
     * Parses a MRZ input in Td2a format.
     *
     * Line 1 holds the document code, the issuing state and the last name; line 2 holds the
     * document number, the first names, the date of birth and the sex.
     *
     * The date of expiry is the date of issue plus 15 years when the document was issued
     * from 2014 on to a holder aged 18 or more, and plus 10 years otherwise.
     *
     * @param input [List] List of MRZ lines
     *
     * @return [MrzResultIcao] the parsed MRZ data
     *
     * @throws InvalidMrzInputException if input is not Td2a format
     */
    internal fun parse(input: List<String>): MrzResultIcao {
        if (!isValidInput(input)) {
            throw InvalidMrzInputException()
        }

        val (rawLine1, rawLine2) = input

        val fix = MrzParserCharactersRecognitionFixer
        val parser = MrzFieldParser

        val documentTypeCode = fix.fixDocumentType(rawLine1.take(2))
        val issuingState = fix.fixIssuingStateCode(rawLine1.substring(2, 5))

        // Only indexes 5 to 29 hold the last name; the rest of line 1 is not read as fields,
        // though it still counts in the composite data.
        val rawNameIdentifier = fix.fixNames(rawLine1.substring(5, 30))

        // The document number is 12 characters here, not 9 as in the other formats.
        val documentNumber = rawLine2.take(12)
        val documentNumberCheckDigit = fix.fixCheckDigit(rawLine2[12].toString())

        // Line 2 has no "<<" split because the first names have their own field, indexes 13 to 26.
        val firstNames = fix.fixNames(rawLine2.substring(13, 27))

        val dateOfBirth = fix.fixDate(rawLine2.substring(27, 33))
        val dateOfBirthTimestamp = parser.parseDateOfBirth(dateOfBirth)
        val dateOfBirthCheckDigit = fix.fixCheckDigit(rawLine2[33].toString())

        val sex = fix.fixSex(rawLine2[34].toString())

        // The composite covers all of line 1 plus line 2 up to index 34, 71 characters in all.
        val compositeData = rawLine1 + rawLine2.take(35)
        val compositeCheckDigit = fix.fixCheckDigit(rawLine2[35].toString())

        // Line 2 starts with the year and month of issue.
        val issueDate = parser.parseDateOfBirth(rawLine2.take(4) + "01")
        val nYears = when {
            issueDate.isBefore(LocalDateTime.of(2014, 1, 1, 0, 0)) -> {
                // Issued before 2014: 10 years.
                10
            }
            // The cutoff is the issue date minus 18 years. For example, an issue date of
            // 2015-06-01 gives a cutoff of 1997-06-01. A holder born exactly on the cutoff is 18
            // at the issue date and gets 15 years.
            !dateOfBirthTimestamp.isAfter(
                LocalDateTime.of(issueDate.year - 18, issueDate.month, issueDate.dayOfMonth, 0, 0)
            ) -> {
                // Issued from 2014 on & holder is at least 18 at issue date: 15 years.
                15
            }
            else -> {
                // Issued from 2014 on & holder is under 18 at issue date: 10 years.
                10
            }
        }
        // Formatted back to yyMMdd to match the other date fields. For example, 2015-06-01 plus 15
        // years gives "300601".
        val expiryDate = LocalDateTime.of(
            issueDate.year + nYears,
            issueDate.month,
            issueDate.dayOfMonth,
            0,
            0
        ).format(DateTimeFormatter.ofPattern("yyMMdd"))

        // Only the first names field decides truncation; the last name field is not checked.
        val nameTruncated = !firstNames.endsWith('<')

        // Date of expiry is computed, so it has no check digit.
        // Issuing state is used as the nationality.
        val raw = MrzResultIcaoRaw(
            documentTypeCode,
            issuingState,
            documentNumber,
            documentNumberCheckDigit,
            dateOfBirth,
            dateOfBirthCheckDigit,
            sex,
            expiryDate,
            null,
            issuingState,
            firstNames,
            rawNameIdentifier,
            compositeData,
            compositeCheckDigit,
            nameTruncated
        ).also { it.verifyCheckDigits() }

        return raw.parseToMrzResult()
    }
}
