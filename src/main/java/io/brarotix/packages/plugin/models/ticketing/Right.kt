/*
 * Abstract base for a ticketing right. It holds the fields that every subclass shares, writes them
 * to a snake_case map, checks a visitor's age against optional configuration limits and compares
 * by value. Subclasses extend toJson by copying this map and adding their own keys. They chain
 * equals and hashCode through super.
 */
package io.brarotix.packages.plugin.models.ticketing

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period

public abstract class Right(
    public val uuid: String,
    public val type: String,
    public val label: String,
    public val itemStatus: ItemStatus,
    public val visitorName: String?,
    public val capabilities: Capabilities,
    public val configuration: Configuration?
) {

    /**
     * Builds a new mutable map on each call so subclasses can copy and extend it. Nested objects
     * use their own toJson, item_status is stored through toString, and configuration stays null
     * when it is absent.
     */
    public open fun toJson(): Map<String, Any?> {
        val dict = mutableMapOf<String, Any?>()

        dict["uuid"] = uuid
        dict["type"] = type
        dict["label"] = label
        dict["item_status"] = itemStatus.toString()
        dict["visitor_name"] = visitorName
        dict["capabilities"] = capabilities.toJson()
        dict["configuration"] = configuration?.toJson()

        return dict
    }

    public fun isPersonCorrectAge(dateOfBirth: LocalDateTime): Boolean {
        val date = dateOfBirth.toLocalDate()
        val today = LocalDate.now()

        // Counts only whole completed years, so a person one day short of their 24th birthday
        // counts as 23.
        val numberOfYears = Period.between(date, today).years

        // A null configuration or null limit falls back to no upper bound and a lower bound of 0.
        // Both bounds are inclusive, so with a minimum of 18 an 18-year-old passes.
        val maxAge = configuration?.maxVisitorAge ?: Int.MAX_VALUE
        val minAge = configuration?.minVisitorAge ?: 0

        return (numberOfYears <= maxAge) && (numberOfYears >= minAge)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Right) return false

        return uuid == other.uuid &&
                type == other.type &&
                label == other.label &&
                itemStatus == other.itemStatus &&
                visitorName == other.visitorName &&
                capabilities == other.capabilities &&
                configuration == other.configuration
    }

    /**
     * Mixes the same fields that equals compares, multiplying by 31 at each step and counting
     * nulls as 0, so equal rights get equal hashes.
     */
    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + itemStatus.hashCode()
        result = 31 * result + (visitorName?.hashCode() ?: 0)
        result = 31 * result + capabilities.hashCode()
        result = 31 * result + (configuration?.hashCode() ?: 0)
        return result
    }
}
