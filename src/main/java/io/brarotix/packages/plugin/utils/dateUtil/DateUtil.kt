/*
 * Converts between date values and strings using formatters fixed to US locale and UTC. It also
 * expands six-digit YYMMDD dates to full date-times by choosing the century from the current year
 * and the DateKind.
 */
package io.brarotix.packages.plugin.utils.dateUtil

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

internal object DateUtil {
    /**
     * Creates a new formatter on every call; the UTC zone lets ZonedDateTime.parse accept patterns
     * whose text carries no zone.
     */
    private fun getFormatter(pattern: String): DateTimeFormatter {
        return DateTimeFormatter.ofPattern(pattern, Locale.US).withZone(ZoneOffset.UTC)
    }

    internal fun LocalDateTime.toYYMMDD(): String = toFormattedString("yyMMdd")
    internal fun LocalDateTime.toISO8601String(): String = toFormattedString("yyyy-MM-dd'T'HH:mm:ss.SSS")

    internal fun yymmddToDateTime(yymmdd: String, dateKind: DateKind): LocalDateTime {
        // "000102" -> 2000-01-02T00:00:00.000
        // Expiry dates 15 or more years ahead and birth dates in the future belong to the previous century
        val now = LocalDateTime.now()
        // Starts from the current century prefix, which is lowered by one whenever the century
        // rule below applies.
        var year = now.year.toString().take(2)
        val currentYearInt = now.year.toString().substring(2, 4).toInt()
        val yearInt = yymmdd.take(2).toInt()
        val month = yymmdd.substring(2, 4)
        val day = yymmdd.substring(4, 6)
        val dateString = "${yymmdd.take(2)}-$month-$day" + "T00:00:00.000"

        if (dateKind == DateKind.ExpiryDate) {
            // For example, with current two-digit year 24 and document year 40, the difference is
            // 16, so the century drops by one; a document year of 38 gives 14 and keeps it.
            if (yearInt - currentYearInt >= 15) {
                year = "${(year.toInt() - 1)}"
            }
        } else {
            if (yearInt > currentYearInt) {
                year = "${(year.toInt() - 1)}"
            } else {
                // The same or an earlier two-digit year can still lie in the future, for instance
                // the current year with a later month, so the full date is compared with now.
                val datetime = LocalDateTime.parse("$year$dateString")
                if (datetime.isAfter(now)) year = "${(year.toInt() - 1)}"
            }
        }
        return LocalDateTime.parse("$year$dateString")
    }

    internal infix fun String.toDateTime(dateFormat: String): LocalDateTime {
        // Instant.toString ends in Z for UTC, which is removed so that LocalDateTime.parse accepts
        // the text; the result is the UTC wall time.
        val str = ZonedDateTime.parse(this, getFormatter(dateFormat)).toInstant().toString()
        return LocalDateTime
            .parse(if (str.last() == 'Z') str.dropLast(1) else str)
    }

    internal infix fun String.toDate(dateFormat: String): LocalDate = LocalDate.parse(this, getFormatter(dateFormat))
    internal infix fun LocalDateTime.toFormattedString(dateFormat: String): String {
        return getFormatter(dateFormat).format(this)
    }

    internal infix fun LocalDate.toFormattedString(dateFormat: String): String {
        return getFormatter(dateFormat).format(this)
    }
}
