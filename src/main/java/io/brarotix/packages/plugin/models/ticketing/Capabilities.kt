/*
 * Six permission flags, written under snake_case keys. A flag that is missing or null in the input
 * reads as false. Because toJson always writes all six keys, fromJson(toJson()) gives an object
 * equal to the original.
 */
package io.brarotix.packages.plugin.models.ticketing

class Capabilities(
    val includeInOffer: Boolean,
    val removeFromOffer: Boolean,
    val retract: Boolean,
    val assignSelfAsVisitor: Boolean,
    val seeBarcode: Boolean,
    val canConvertToCompanion: Boolean,
) {
    fun toJson(): Map<String, Any?> = mapOf(
        "include_in_offer" to includeInOffer,
        "remove_from_offer" to removeFromOffer,
        "retract" to retract,
        "assign_self_as_visitor" to assignSelfAsVisitor,
        "see_barcode" to seeBarcode,
        "can_convert_to_companion" to canConvertToCompanion,
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Capabilities) return false

        if (includeInOffer != other.includeInOffer) return false
        if (removeFromOffer != other.removeFromOffer) return false
        if (retract != other.retract) return false
        if (assignSelfAsVisitor != other.assignSelfAsVisitor) return false
        if (seeBarcode != other.seeBarcode) return false
        if (canConvertToCompanion != other.canConvertToCompanion) return false

        return true
    }

    /**
     * Combines the flags in the same order that equals compares them, so equal objects give equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = includeInOffer.hashCode()
        result = 31 * result + removeFromOffer.hashCode()
        result = 31 * result + retract.hashCode()
        result = 31 * result + assignSelfAsVisitor.hashCode()
        result = 31 * result + seeBarcode.hashCode()
        result = 31 * result + canConvertToCompanion.hashCode()
        return result
    }

    companion object {
        /**
         * A key that is present but not a Boolean throws a ClassCastException instead of falling
         * back to false.
         */
        fun fromJson(json: Map<String, Any?>): Capabilities = Capabilities(
            includeInOffer = (json["include_in_offer"] as Boolean?) ?: false,
            removeFromOffer = (json["remove_from_offer"] as Boolean?) ?: false,
            retract = (json["retract"] as Boolean?) ?: false,
            assignSelfAsVisitor = (json["assign_self_as_visitor"] as Boolean?) ?: false,
            seeBarcode = (json["see_barcode"] as Boolean?) ?: false,
            canConvertToCompanion = (json["can_convert_to_companion"] as Boolean?) ?: false,
        )
    }
}
