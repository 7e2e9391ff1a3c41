/*
 * A concrete right tied to an event. It adds a bundle link, attributes, ownership details and
 * barcode fields to the base fields. fromJson reads a snake_case map into a Ticket, and toJson
 * writes the same keys back on top of the base map, so the two round-trip. equals and hashCode
 * cover the base fields through super and then the added fields.
 */
package io.brarotix.packages.plugin.models.ticketing

import io.brarotix.packages.plugin.models.ticketing.BarcodeFontStringExtension.toBarcodeFont
import io.brarotix.packages.plugin.models.ticketing.ItemStatusStringExtension.toItemStatus

public class Ticket(
    public val eventUuid: String,
    public val ticketBundleUuid: String?,
    public val attributes: Attributes,
    public val ownershipDetails: OwnershipDetails,
    public val barcodeData: String?,
    public val barcodeFont: BarcodeFont,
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
         * The nested maps are cast without checks. A required key that is missing, or a value of
         * the wrong type, makes the cast throw, so the whole parse fails.
         */
        @Suppress("UNCHECKED_CAST")
        public fun fromJson(json: Map<String, Any?>): Ticket {
            val uuid = json["uuid"] as String
            val type = json["type"] as String
            val label = json["label"] as String
            val itemStatus = (json["item_status"] as String).toItemStatus()
            // Keys read as nullable may be absent or null without failing.
            val visitorName = json["visitor_name"] as String?
            val barcodeData = json["barcode_data"] as String?
            val barcodeFont = (json["barcode_font"] as String?).orEmpty().toBarcodeFont()
            val eventUuid = json["event_uuid"] as String
            val attributes = Attributes.fromJson(json["attributes"] as Map<String, Any?>)
            val capabilities = Capabilities.fromJson(json["capabilities"] as Map<String, Any?>)
            // configuration is parsed only when the key holds a non-null value; otherwise it stays
            // null, which matches how Right.toJson writes it.
            val configuration = json["configuration"]?.let { Configuration.fromJson(it as Map<String, Any?>) }
            val ownershipDetails = OwnershipDetails.fromJson(json["ownership_details"] as Map<String, Any?>)
            val ticketBundleUuid = json["ticket_bundle_uuid"] as String?

            return Ticket(
                eventUuid,
                ticketBundleUuid,
                attributes,
                ownershipDetails,
                barcodeData,
                barcodeFont,
                uuid,
                type,
                label,
                itemStatus,
                visitorName,
                capabilities,
                configuration,
            )
        }
    }

    /**
     * Starts from a copy of the base map so the shared keys are written in one place. barcode_font
     * is written with toString, which fromJson reads back through toBarcodeFont.
     */
    override fun toJson(): Map<String, Any?> {
        val dict = super.toJson().toMutableMap()

        dict["event_uuid"] = eventUuid
        dict["ticket_bundle_uuid"] = ticketBundleUuid
        dict["attributes"] = attributes.toJson()
        dict["ownership_details"] = ownershipDetails.toJson()
        dict["barcode_data"] = barcodeData
        dict["barcode_font"] = barcodeFont.toString()

        return dict
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Ticket) return false
        // The Ticket check comes first so that other's added fields can be read. super then
        // compares the shared fields before the added ones.
        if (!super.equals(other)) return false

        return eventUuid == other.eventUuid &&
                ticketBundleUuid == other.ticketBundleUuid &&
                attributes == other.attributes &&
                ownershipDetails == other.ownershipDetails &&
                barcodeData == other.barcodeData &&
                barcodeFont == other.barcodeFont
    }

    /**
     * Extends the base hash with the added fields, using the same 31-multiplier pattern and
     * counting nulls as 0.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + eventUuid.hashCode()
        result = 31 * result + (ticketBundleUuid?.hashCode() ?: 0)
        result = 31 * result + attributes.hashCode()
        result = 31 * result + ownershipDetails.hashCode()
        result = 31 * result + (barcodeData?.hashCode() ?: 0)
        result = 31 * result + barcodeFont.hashCode()
        return result
    }

}
