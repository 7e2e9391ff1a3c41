/*
 * A postal address converted to and from a string-keyed map with snake_case keys; fromJson reads
 * exactly the three keys that toJson writes.
 */
package io.brarotix.packages.plugin.models.person

data class Address(
    val streetNameAndHouseNumber: String,
    val postalCode: String,
    val city: String,
) {
  companion object {
    /**
     * Each key must hold a String. A missing key or a null value fails the cast and throws.
     */
    fun fromJson(json: Map<String, Any?>): Address {
      val streetNameAndHouseNumber = json["street_name_and_house_number"] as String
      val postalCode = json["postal_code"] as String
      val city = json["city"] as String
      return Address(streetNameAndHouseNumber, postalCode, city)
    }
  }

  fun toJson(): Map<String, Any> {
    return mapOf(
        "street_name_and_house_number" to streetNameAndHouseNumber,
        "postal_code" to postalCode,
        "city" to city,
    )
  }
}
