/*
 * A vehicle category entry with issue and expiry dates. It converts to and from a snake_case map,
 * with dates written as yyyy-MM-dd strings, and compares by value across all six fields.
 */
package io.brarotix.packages.plugin.models.person

import io.brarotix.packages.plugin.utils.dateUtil.DateUtil.toDate
import io.brarotix.packages.plugin.utils.dateUtil.DateUtil.toFormattedString
import java.time.LocalDate

class DriverCategory(
    internal val vehicleCategoryCode: String,
    internal val dateOfIssue: LocalDate,
    internal val dateOfExpiry: LocalDate,
    internal val code: String?,
    internal val sign: String?,
    internal val value: String?,
) {
  companion object {
    /**
     * The code, issue and expiry keys must hold non-null Strings, or the cast throws. Code, sign
     * and value may be missing or null. Dates are parsed with the same pattern toJson uses, so a
     * round trip keeps them intact.
     */
    fun fromJson(json: Map<String, Any?>): DriverCategory {
      return DriverCategory(
          vehicleCategoryCode = json["vehicle_category_code"] as String,
          dateOfIssue = (json["date_of_issue"] as String).toDate("yyyy-MM-dd"),
          dateOfExpiry = (json["date_of_expiry"] as String).toDate("yyyy-MM-dd"),
          code = json["code"] as String?,
          sign = json["sign"] as String?,
          value = json["value"] as String?,
      )
    }
  }

  fun toJson(): Map<String, Any?> {
    return mapOf(
        "vehicle_category_code" to vehicleCategoryCode,
        "date_of_issue" to dateOfIssue.toFormattedString("yyyy-MM-dd"),
        "date_of_expiry" to dateOfExpiry.toFormattedString("yyyy-MM-dd"),
        "code" to code,
        "sign" to sign,
        "value" to value,
    )
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true

    // Comparing the exact runtime class rejects null and any subclass instance.
    if (DriverCategory::class.java != other?.javaClass) return false

    other as DriverCategory

    return vehicleCategoryCode == other.vehicleCategoryCode &&
        dateOfIssue == other.dateOfIssue &&
        dateOfExpiry == other.dateOfExpiry &&
        code == other.code &&
        sign == other.sign &&
        value == other.value
  }

  override fun hashCode(): Int {
    // Sums the field hashes, with null fields adding 0. Equal objects get equal sums because
    // equals compares these same six fields.
    return vehicleCategoryCode.hashCode() +
        dateOfIssue.hashCode() +
        dateOfExpiry.hashCode() +
        (code?.hashCode() ?: 0) +
        (sign?.hashCode() ?: 0) +
        (value?.hashCode() ?: 0)
  }
}
