/*
 * Holds one driving licence category parsed from a JSON map, with its issue and expiry date
 * strings turned into LocalDate values.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http

import io.brarotix.packages.plugin.utils.dateUtil.DateUtil.toDate
import java.time.LocalDate

internal data class ScopedDriverCategory internal constructor(
    internal val vehicleCategoryCode: String,
    internal val dateOfIssue: LocalDate,
    internal val dateOfExpiry: LocalDate,
    internal val code: String?,
    internal val sign: String?,
    internal val value: String?
) {

    companion object {
        /**
         * vehicleCategoryCode and both dates are required, so a missing or non-string value fails
         * its cast. Dates must match yyyy-MM-dd, for example 2030-01-31. Absent code, sign or
         * value entries become null.
         */
        fun fromJson(json: Map<String, Any>): ScopedDriverCategory {
            return ScopedDriverCategory(
                json["vehicleCategoryCode"] as String,
                (json["dateOfIssue"] as String).toDate("yyyy-MM-dd"),
                (json["dateOfExpiry"] as String).toDate("yyyy-MM-dd"),
                json["code"] as String?,
                json["sign"] as String?,
                json["value"] as String?
            )
        }

    }
}
