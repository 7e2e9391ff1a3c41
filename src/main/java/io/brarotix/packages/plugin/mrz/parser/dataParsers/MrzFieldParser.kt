/*
 * Converts raw, already-extracted MRZ field strings into model values, delegating date handling to
 * DateUtil with the matching DateKind.
 */
package io.brarotix.packages.plugin.mrz.parser.dataParsers

import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.models.mrzResult.Sex
import io.brarotix.packages.plugin.utils.dateUtil.DateKind
import io.brarotix.packages.plugin.utils.dateUtil.DateUtil
import java.time.LocalDateTime

object MrzFieldParser {

    internal fun parseDocumentType(input: String): DocumentType {
        // Only a leading "P" counts as a passport. Every other value, including an empty string,
        // becomes IdCard.
        return if (input.startsWith("P")) DocumentType.Passport
        else DocumentType.IdCard
    }

    /**
     * Each filler becomes a space and only the outer ends are trimmed, so "JOHN<<DOE" yields "JOHN
     * DOE". A null name stays null.
     */
    internal fun parseName(name: String?): String? = name?.replace('<', ' ')?.trim()

    /**
     * Parses a YYMMDD date of birth into a LocalDateTime
     */
    internal fun parseDateOfBirth(input: String): LocalDateTime {
        return DateUtil.yymmddToDateTime(input, DateKind.DateOfBirth)
    }

    /**
     * Parses a YYMMDD expiry date into a LocalDateTime
     */
    internal fun parseExpiryDate(input: String): LocalDateTime {
        return DateUtil.yymmddToDateTime(input, DateKind.ExpiryDate)
    }

    internal fun parseSex(input: String): Sex {
        // Matching is exact, so lowercase letters, fillers and empty strings all become Unknown.
        return if (input == "M") Sex.Male else if (input == "F") Sex.Female else Sex.Unknown
    }
}
