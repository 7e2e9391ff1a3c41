/*
 * Repairs OCR misreads in a field by steering it toward the alphabet that field should use. Fields
 * that should hold letters go through replaceSimilarDigitsWithLetters: the document type, issuing
 * state, names and nationality. Fields that should hold digits go through
 * replaceSimilarLettersWithDigits: check digits and dates. Each method only transforms the string
 * it is given.
 */
package io.brarotix.packages.plugin.mrz.parser.dataParsers

import io.brarotix.packages.plugin.extensions.MrzParseStringExtension.replaceSimilarDigitsWithLetters
import io.brarotix.packages.plugin.extensions.MrzParseStringExtension.replaceSimilarLettersWithDigits

internal object MrzParserCharactersRecognitionFixer {
    internal fun fixDocumentType(input: String): String {
        return input.replaceSimilarDigitsWithLetters()
    }

    internal fun fixCheckDigit(input: String): String {
        return input.replaceSimilarLettersWithDigits()
    }

    internal fun fixDate(input: String): String {
        return input.replaceSimilarLettersWithDigits()
    }

    internal fun fixSex(input: String): String {
        // Every 'P' in the input becomes 'F', not just a leading one.
        return input.replace('P', 'F')
    }

    internal fun fixIssuingStateCode(input: String): String {
        return input.replaceSimilarDigitsWithLetters()
    }

    internal fun fixNames(input: String): String {
        return input.replaceSimilarDigitsWithLetters()
    }

    internal fun fixNationalityCountryCodeRaw(input: String): String {
        return input.replaceSimilarDigitsWithLetters()
    }
}
