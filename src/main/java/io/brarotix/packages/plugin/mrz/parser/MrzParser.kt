/*
 * Turns raw OCR lines into a parsed machine-readable zone result. parseIcao first normalizes each
 * line: it maps look-alike chevron glyphs to '<', turns a lowercase "<k<" into fillers, uppercases
 * the line and strips spaces. It then pads each line to the nearest of 30, 36 or 44 characters and
 * keeps only lines that pass isValidMrzInput. Finally it tries the layouts in a fixed order and
 * returns the first match. parseDutchDriversLicense handles a single 30-character line, which it
 * accepts only when the line matches a pattern and its check digit.
 */
package io.brarotix.packages.plugin.mrz.parser

import io.brarotix.packages.plugin.exceptions.InvalidDateOfBirthException
import io.brarotix.packages.plugin.exceptions.InvalidDocumentNumberException
import io.brarotix.packages.plugin.exceptions.InvalidExpiryDateException
import io.brarotix.packages.plugin.exceptions.InvalidMrzInputException
import io.brarotix.packages.plugin.exceptions.InvalidMrzValueException
import io.brarotix.packages.plugin.exceptions.InvalidOptionalDataException
import io.brarotix.packages.plugin.extensions.MrzParseStringExtension.isValidMrzInput
import io.brarotix.packages.plugin.models.mrzResult.MrzResultDriversLicense
import io.brarotix.packages.plugin.models.mrzResult.MrzResultIcao
import io.brarotix.packages.plugin.mrz.parser.calculator.MrzCheckDigitCalculator
import io.brarotix.packages.plugin.mrz.parser.formats.MrzParserTd1Format
import io.brarotix.packages.plugin.mrz.parser.formats.MrzParserTd2Format
import io.brarotix.packages.plugin.mrz.parser.formats.MrzParserTd2aFormat
import io.brarotix.packages.plugin.mrz.parser.formats.MrzParserTd3Format

object MrzParser {
    /**
     * Pads the line with '<' until it reaches expectedCount. Each filler goes in just before the
     * last two characters, so "ABCDXY" padded to 8 becomes "ABCD<<XY". Lines that are already long
     * enough come back unchanged.
     */
    internal fun increaseLineToExpectedCount(expectedCount: Int, line: String): String {
        var newLine = line
        if (newLine.length >= expectedCount) {
            return newLine
        }

        // Fillers go in before the last two characters
        while (newLine.length < expectedCount) {
            val stringBuilder = StringBuilder(newLine)
            // coerceAtLeast(0) keeps the insert index valid for lines shorter than two characters.
            // In that case the fillers go at the front, and an empty line becomes all fillers.
            stringBuilder.insert((newLine.length - 2).coerceAtLeast(0), '<')
            newLine = stringBuilder.toString()
        }

        return newLine
    }

    @Throws(
        InvalidDateOfBirthException::class,
        InvalidDocumentNumberException::class,
        InvalidExpiryDateException::class,
        InvalidMrzInputException::class,
        InvalidMrzValueException::class,
        InvalidOptionalDataException::class
    )
    internal fun parseIcao(input: List<String>): MrzResultIcao {
        var fixedInput = input.map {
            it.replace('‹', '<')
                .replace('≤', '<')
                .replace('«', '<')
                .replace("<k<", "<<<")
                .uppercase()
                .replace(" ", "")
                .trim()
        }

        fixedInput = fixedInput.map {
            when {
                // A line is padded to the smallest of the 30, 36 or 44 widths that fits it. For
                // example, 33 characters are padded to 36. Lines over 44 characters are left as
                // they are.
                it.length <= 30 -> increaseLineToExpectedCount(30, it)
                it.length <= 36 -> increaseLineToExpectedCount(36, it)
                it.length <= 44 -> increaseLineToExpectedCount(44, it)
                else -> it
            }
        }

        val mrzLines = fixedInput.filter { it.isValidMrzInput() }
        // Fewer than two valid lines is always an error. With three or more lines, TD1 gets the
        // first try on the last three. If TD1 rejects them, the code falls through to the two-line
        // checks on the last two lines.
        if (mrzLines.size < 2) {
            throw InvalidMrzInputException()
        } else if (mrzLines.size > 2) {
            // Check TD1
            if (MrzParserTd1Format.isValidInput(mrzLines.takeLast(3)))
                return MrzParserTd1Format.parse(mrzLines.takeLast(3))
        }
        // Check TD2
        if (MrzParserTd2aFormat.isValidInput(mrzLines.takeLast(2)))
            return MrzParserTd2aFormat.parse(mrzLines.takeLast(2))
        if (MrzParserTd2Format.isValidInput(mrzLines.takeLast(2)))
            return MrzParserTd2Format.parse(mrzLines.takeLast(2))

        // Check TD3
        if (MrzParserTd3Format.isValidInput(mrzLines.takeLast(2)))
            return MrzParserTd3Format.parse(mrzLines.takeLast(2))

        throw InvalidMrzInputException()
    }

    @Throws(InvalidMrzInputException::class)
    internal fun parseDutchDriversLicense(input: String): MrzResultDriversLicense {
        // only one line
        // 30 chars
        val pseudoNumberRegex = Regex("([D1NLD][A-Z0-9]{10})([A-Z0-9]{14})")
        // containsMatchIn is not anchored, so the pattern may match anywhere inside the 30
        // characters.
        if (input.length == 30 && pseudoNumberRegex.containsMatchIn(input)) {
            // checkdigit
            val isCheckDigitCorrect =
                input[29].digitToIntOrNull() == MrzCheckDigitCalculator.getCheckDigit(input.take(29))
            if (isCheckDigitCorrect) {
                return MrzResultDriversLicense(input)
            }
        }
        throw InvalidMrzInputException()
    }


}
