/*
 * Offer for one ticket of an event, identified by event and ticket uuids and names. toJson tags
 * the map with the Ticket right type and nests the configuration's own map.
 */
package io.brarotix.packages.plugin.models.ticketing.offer

import io.brarotix.packages.plugin.models.ticketing.Configuration
import io.brarotix.packages.plugin.models.ticketing.RightType

class OfferTicket(
    override val configuration: Configuration,
    val eventUuid: String,
    val eventName: String,
    val ticketUuid: String,
    val ticketType: String
) : Offer() {

    override fun toJson(): Map<String, Any> {
        return mapOf(
            "right_type" to RightType.Ticket.toString(),
            "configuration" to configuration.toJson(),
            "event_uuid" to eventUuid,
            "event_name" to eventName,
            "ticket_uuid" to ticketUuid,
            "ticket_type" to ticketType,
        )
    }
}
