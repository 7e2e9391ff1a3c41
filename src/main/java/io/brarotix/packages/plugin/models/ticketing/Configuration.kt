/*
 * Holds a configuration's optional visitor age bounds and a barcode flag, converts them to and
 * from a string-keyed map, and compares by all three fields.
 */
package io.brarotix.packages.plugin.models.ticketing

class Configuration(
    val minVisitorAge: Int?,
    val maxVisitorAge: Int?,
    val alwaysShowBarcode: Boolean = false
) {
    companion object {
        /**
         * Missing or null age keys give null bounds, and a missing or null barcode key gives
         * false. A value of another type, such as a Long, makes the cast throw.
         */
        fun fromJson(json: Map<String, Any?>): Configuration = Configuration(
            minVisitorAge = json["min_visitor_age"] as Int?,
            maxVisitorAge = json["max_visitor_age"] as Int?,
            alwaysShowBarcode = json["always_show_barcode"] as Boolean? ?: false
        )
    }

    fun toJson(): Map<String, Any?> = mapOf(
        "min_visitor_age" to minVisitorAge,
        "max_visitor_age" to maxVisitorAge,
        "always_show_barcode" to alwaysShowBarcode
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Configuration) return false
        return !(minVisitorAge != other.minVisitorAge || maxVisitorAge != other.maxVisitorAge || alwaysShowBarcode != other.alwaysShowBarcode)
    }

    override fun hashCode(): Int {
        // A null age hashes as 0, so a null bound and a 0 bound hash alike while equals still
        // tells them apart.
        var result = minVisitorAge ?: 0
        result = 31 * result + (maxVisitorAge ?: 0)
        result = 31 * result + alwaysShowBarcode.hashCode()
        return result
    }
}
