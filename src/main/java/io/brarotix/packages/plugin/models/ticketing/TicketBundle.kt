/*
 * A right that adds only a name to the base fields. fromJson and toJson use the shared snake_case
 * keys plus name, and equality extends the base comparison with that name.
 */
package io.brarotix.packages.plugin.models.ticketing

import io.brarotix.packages.plugin.models.ticketing.ItemStatusStringExtension.toItemStatus

public class TicketBundle(
    public val name: String,
    uuid: String,
    type: String,
    label: String,
    itemStatus: ItemStatus,
    visitorName: String?,
    capabilities: Capabilities,
    configuration: Configuration?
) : Right(uuid, type, label, itemStatus, visitorName, capabilities, configuration) {
    public companion object {
        /**
         * uuid, name, type, label, item_status and capabilities must be present with the expected
         * types, or a cast throws. visitor_name and configuration may be absent.
         */
        public fun fromJson(json: Map<String, Any?>): TicketBundle {
            val uuid = json["uuid"] as String
            val name = json["name"] as String
            val type = json["type"] as String
            val label = json["label"] as String
            val itemStatus = (json["item_status"] as String).toItemStatus()
            val visitorName = json["visitor_name"] as String?
            val capabilities = Capabilities.fromJson(json["capabilities"] as Map<String, Any?>)
            // configuration is parsed only when its key holds a non-null value.
            val configuration = json["configuration"]?.let {  Configuration.fromJson(it as Map<String, Any?>) }

            return TicketBundle(
                name,
                uuid,
                type,
                label,
                itemStatus,
                visitorName,
                capabilities,
                configuration
            )
        }
    }

    /**
     * Copies the base map and adds name, so the output contains every key that fromJson reads.
     */
    override fun toJson(): Map<String, Any?> {
        val dict = super.toJson().toMutableMap()

        dict["name"] = name

        return dict
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TicketBundle) return false

        // super.equals compares the shared fields, and name is checked after them.
        return super.equals(other) &&
                name == other.name
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }
}
