/*
 * Lists the states a ticket item can be in. toString gives the snake_case form that
 * ItemStatusStringExtension.toItemStatus maps back.
 */
package io.brarotix.packages.plugin.models.ticketing

enum class ItemStatus {
    AssignedToSelf, Unassigned, Offered, Transferred, Retracted, Unknown;

    override fun toString(): String {
        return when (this) {
            AssignedToSelf -> "assigned_to_self"
            Unassigned -> "unassigned"
            Offered -> "offered"
            Transferred -> "transferred"
            Retracted -> "retracted"
            Unknown -> "unknown"
        }
    }
}
