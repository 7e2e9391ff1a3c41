/*
 * Holds a venue's postal address and optional name, read from and written to a string-keyed map
 * with snake_case keys, and compares by all five fields.
 */
package io.brarotix.packages.plugin.models.ticketing

class Location(
    val address: String,
    val zipcode: String,
    val city: String,
    val countryCode: String,
    val name: String?
) {
    companion object {
        /**
         * Every field except name must be present as a string or its cast throws; a missing or
         * null name becomes null.
         */
        fun fromJson(json: Map<String, Any?>): Location = Location(
            address = json["address"] as String,
            zipcode = json["zipcode"] as String,
            city = json["city"] as String,
            countryCode = json["country_code"] as String,
            name = json["name"] as String?
        )
    }

    fun toJson(): Map<String, Any?> = mapOf(
        "address" to address,
        "zipcode" to zipcode,
        "city" to city,
        "country_code" to countryCode,
        "name" to name
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Location) return false
        return !(
            address != other.address ||
                zipcode != other.zipcode ||
                city != other.city ||
                countryCode != other.countryCode ||
                name != other.name
        )
    }

    /**
     * Folds the four required strings and then the name, using 0 for a null name, so it covers the
     * same fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = address.hashCode()
        result = 31 * result + zipcode.hashCode()
        result = 31 * result + city.hashCode()
        result = 31 * result + countryCode.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        return result
    }
}
