/*
 * Parses the strings produced by RightType.toString back into RightType. Any other value throws
 * IllegalArgumentException.
 */
package io.brarotix.packages.plugin.models.ticketing

public object RightTypeExtension {
    public fun String.toRightType(): RightType {
        return when(this) {
            "ticket_bundle" -> RightType.TicketBundle
            "ticket" -> RightType.Ticket
            else -> throw IllegalArgumentException("Unknown RightType $this")
        }
    }
}
