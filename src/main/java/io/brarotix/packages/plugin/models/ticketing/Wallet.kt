/*
 * Converts a wallet between model objects and a JSON-like map with events, tickets and
 * ticket_bundles sections, each keyed by uuid. fromJson parses all three sections, hangs each
 * ticket on the event whose uuid it names, and sorts the results. toJson flattens the tickets back
 * out of the events.
 */
package io.brarotix.packages.plugin.models.ticketing

class Wallet(
    val events: List<Event>,
    val ticketBundles: List<TicketBundle>
) {
    companion object {
        fun fromJson(json: Map<String, Any>): Wallet {
            // A missing or non-map section becomes empty, and the uuid keys are dropped because
            // only the values are parsed.
            val eventsJson = json["events"] as? Map<String, Map<String, Any>> ?: emptyMap<String, Map<String, Any>>()
            val ticketBundlesJson = json["ticket_bundles"] as? Map<String, Map<String, Any>> ?: emptyMap<String, Map<String, Any>>()
            val ticketsJson = json["tickets"] as? Map<String, Map<String, Any>> ?: emptyMap<String, Map<String, Any>>()

            val events = eventsJson.values.map(Event::fromJson)
            val tickets = ticketsJson.values.map(Ticket::fromJson)
            val ticketBundles = ticketBundlesJson.values.map(TicketBundle::fromJson)

            // Tickets whose eventUuid matches no event are attached nowhere, so they are absent
            // from the wallet and from a later toJson.
            events.forEach { event ->
                event.tickets = tickets.filter { it.eventUuid == event.uuid }
                event.tickets = event.tickets.sortedBy { it.itemStatus }
            }

            return Wallet(
                events.sortedBy { it.start },
                ticketBundles.sortedBy { it.itemStatus }
            )
        }
    }

    fun toJson(): Map<String, Any> {
        val eventUuidsToEventJsons = events.associate { it.uuid to it.toJson() }
        // If two entries share a uuid, associate keeps the last one.
        val ticketUuidsToTicketJsons = events.flatMap { it.tickets }.associate { it.uuid to it.toJson() }
        val ticketBundleUuidsToTicketBundleJsons = ticketBundles.associate { it.uuid to it.toJson() }

        return mapOf(
            "events" to eventUuidsToEventJsons,
            "tickets" to ticketUuidsToTicketJsons,
            "ticket_bundles" to ticketBundleUuidsToTicketBundleJsons
        )
    }

    /**
     * Two wallets are equal when they hold the same events and bundles, in any order.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is Wallet -> false
            else -> events.toSet() == other.events.toSet() && ticketBundles.toSet() == other.ticketBundles.toSet()
        }
    }

    /**
     * Hashes the same sets that equals compares, so equal wallets hash alike whatever their order.
     */
    override fun hashCode(): Int {
        var result = events.toSet().hashCode()
        result = 31 * result + ticketBundles.toSet().hashCode()
        return result
    }
}
