/*
 * Offer for a ticket bundle type. toJson writes the TicketBundle right type, the nested
 * configuration map and the bundle type, so a reader can branch on right_type.
 */
package io.brarotix.packages.plugin.models.ticketing.offer

import io.brarotix.packages.plugin.models.ticketing.Configuration
import io.brarotix.packages.plugin.models.ticketing.RightType

class OfferTicketBundle(
    override val configuration: Configuration,
    val ticketBundleType: String,
) : Offer() {

    override fun toJson(): Map<String, Any> {
        return mapOf(
            "right_type" to RightType.TicketBundle.toString(),
            "configuration" to configuration.toJson(),
            "ticket_bundle_type" to ticketBundleType,
        )
    }
}
