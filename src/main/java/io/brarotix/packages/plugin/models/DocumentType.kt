/*
 * Lists the supported document kinds and gives each one three spellings: a display name from
 * toString, a lowercase key, and a one-letter MRZ code.
 */
package io.brarotix.packages.plugin.models

enum class DocumentType {
    DriversLicense,
    Passport,
    IdCard;

    override fun toString(): String {
        return when (this) {
            DriversLicense -> "DocumentType.driversLicense"
            Passport -> "DocumentType.passport"
            IdCard -> "DocumentType.idCard"
        }
    }

    internal val key: String
        get() {
            return when (this) {
                DriversLicense -> "drivers_license"
                Passport -> "passport"
                IdCard -> "id_card"
            }
        }


    internal fun toMrzCode(): String {
        return when (this) {
            DriversLicense -> "D"
            Passport -> "P"
            IdCard -> "I"
        }
    }
}
