/*
 * Models a ticketed event with its times, images, venue location and optional metadata, built from
 * and written back to a string-keyed map. fromJson parses the three date strings through DateUtil
 * and hands the nested maps to Location.fromJson and Metadata.fromJson, and toJson reverses this.
 * Tickets stay outside the map form and are set afterwards through the mutable tickets list, yet
 * they take part in equals and hashCode.
 */
package io.brarotix.packages.plugin.models.ticketing

import io.brarotix.packages.plugin.utils.dateUtil.DateUtil.toDateTime
import io.brarotix.packages.plugin.utils.dateUtil.DateUtil.toISO8601String
import java.time.LocalDateTime

class Event(
    val uuid: String,
    val name: String,
    val description: String,
    val start: LocalDateTime,
    val end: LocalDateTime?,
    val venueOpens: LocalDateTime,
    val backgroundImage: String,
    val headerImage: String,
    val metadata: Metadata?,
    val location: Location,
    var tickets: List<Ticket>
) {
    companion object {
        /**
         * A required key that is missing or holds the wrong type makes its cast throw; only end
         * and metadata may be absent or null. Each date string is parsed with a pattern that
         * expects six fractional-second digits followed by a zone offset.
         */
        fun fromJson(json: Map<String, Any?>): Event = Event(
            uuid = json["uuid"] as String,
            name = json["name"] as String,
            description = json["description"] as String,
            start = (json["start"] as String).toDateTime("yyyy-MM-dd'T'HH:mm:ss.SSSSSSX"),
            end = (json["end"] as String?)?.let { it.toDateTime("yyyy-MM-dd'T'HH:mm:ss.SSSSSSX") },
            venueOpens = (json["venue_opens"] as String).toDateTime("yyyy-MM-dd'T'HH:mm:ss.SSSSSSX"),
            backgroundImage = json["background_image"] as String,
            headerImage = json["header_image"] as String,
            metadata = (json["metadata"] as Map<String, Any?>?)?.let { Metadata.fromJson(it) },
            location = Location.fromJson(json["location"] as Map<String, Any?>),
            // Tickets are not read from the JSON; they are assigned separately
            tickets = listOf()
        )
    }

    /**
     * Tickets are not written. An event read back from this map therefore has an empty ticket list
     * and no longer equals one whose tickets were assigned.
     */
    fun toJson(): Map<String, Any?> = mapOf(
        "uuid" to uuid,
        "name" to name,
        "description" to description,
        "start" to start.toISO8601String(),
        "end" to end?.let { it.toISO8601String() },
        "venue_opens" to venueOpens.toISO8601String(),
        "background_image" to backgroundImage,
        "header_image" to headerImage,
        "location" to location.toJson(),
        "metadata" to metadata?.toJson()
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Event) return false

        return !(
            uuid != other.uuid ||
                name != other.name ||
                description != other.description ||
                start != other.start ||
                end != other.end ||
                venueOpens != other.venueOpens ||
                backgroundImage != other.backgroundImage ||
                headerImage != other.headerImage ||
                metadata != other.metadata ||
                location != other.location ||
                tickets != other.tickets
            )
    }

    /**
     * Combines the same eleven fields as equals, in the same order, with the usual multiply-by-31
     * step, so equal events hash alike; an absent end or metadata contributes 0.
     */
    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + start.hashCode()
        result = 31 * result + (end?.hashCode() ?: 0)
        result = 31 * result + venueOpens.hashCode()
        result = 31 * result + backgroundImage.hashCode()
        result = 31 * result + headerImage.hashCode()
        result = 31 * result + (metadata?.hashCode() ?: 0)
        result = 31 * result + location.hashCode()
        result = 31 * result + tickets.hashCode()
        return result
    }
}
