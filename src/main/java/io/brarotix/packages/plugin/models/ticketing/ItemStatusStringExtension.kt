/*
 * Parses the snake_case status strings back into ItemStatus, so toItemStatus(status.toString())
 * returns the same constant for each of the six values.
 */
package io.brarotix.packages.plugin.models.ticketing

internal object ItemStatusStringExtension {
    fun String.toItemStatus(): ItemStatus {
        // Matching is exact and case-sensitive: "Offered", or any unlisted text, falls through to
        // Unknown.
        return when (this) {
            "transferred" -> ItemStatus.Transferred
            "offered" -> ItemStatus.Offered
            "retracted" -> ItemStatus.Retracted
            "assigned_to_self" -> ItemStatus.AssignedToSelf
            "unassigned" -> ItemStatus.Unassigned
            else -> ItemStatus.Unknown
        }
    }
}
