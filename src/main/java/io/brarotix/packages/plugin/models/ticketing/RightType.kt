/*
 * Kinds of right, each rendered as the lowercase snake_case string used in serialized data.
 */
package io.brarotix.packages.plugin.models.ticketing

public enum class RightType {
    Ticket,
    TicketBundle;

    override fun toString(): String {
        return when(this) {
            Ticket -> "ticket"
            TicketBundle -> "ticket_bundle"
        }
    }
}
