/*
 * Holds a person's identity, contact details, address and electronic documents, and converts them
 * to and from string-keyed maps. fromJson reads the same keys that toJson writes. It also accepts
 * siip_id when organisation_user_id is absent, a key that toJson never writes. The identifier,
 * chosen name and address can be reassigned only from inside the module. Age is computed again on
 * each read from the first document, and equality and hashing cover all six stored properties.
 */
package io.brarotix.packages.plugin.models.person

import java.time.LocalDate
import java.time.Period

class Person(
    organisationUserId: String,
    val documents: MutableList<EDocument>,
    chosenName: String?,
    val phoneNumbers: List<String>,
    val emails: MutableList<String>,
    address: Address?,
) {
    var organisationUserId = organisationUserId
        internal set

    var chosenName = chosenName
        internal set

    var address = address
        internal set

    /**
     * Counts whole years between the first document's birth date and today's date from the system
     * clock, so a birth date one day short of 24 years ago gives 23. Returns null if there are no
     * documents or if that document has no birth date.
     */
    val age: Int?
        get() {
            val firstDocument = documents.firstOrNull() ?: return null
            val dateOfBirth = firstDocument.dateOfBirth ?: return null
            return Period.between(dateOfBirth, LocalDate.now()).years
        }

    /**
     * Writes a missing address as null and each document through its own toJson, so fromJson can
     * read this map back.
     */
    fun toJson(): Map<String, Any?> = mapOf(
        "organisation_user_id" to organisationUserId,
        "chosen_name" to chosenName,
        "phone_numbers" to phoneNumbers,
        "emails" to emails,
        "address" to address?.toJson(),
        "edocuments" to documents.map { it.toJson() },
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Person) return false

        if (organisationUserId != other.organisationUserId) return false
        if (documents != other.documents) return false
        if (chosenName != other.chosenName) return false
        if (phoneNumbers != other.phoneNumbers) return false
        if (emails != other.emails) return false
        if (address != other.address) return false

        return true
    }

    override fun hashCode(): Int {
        var result = organisationUserId.hashCode()
        result = 31 * result + documents.hashCode()
        result = 31 * result + (chosenName?.hashCode() ?: 0)
        result = 31 * result + phoneNumbers.hashCode()
        result = 31 * result + emails.hashCode()
        result = 31 * result + (address?.hashCode() ?: 0)
        return result
    }

    companion object {
        /**
         * phone_numbers and emails must be present, because casting null to a non-null List
         * throws. If both ID keys are missing, the cast to String throws. A missing edocuments key
         * gives an empty list and a missing address gives null.
         */
        fun fromJson(json: Map<String, Any?>): Person {
            return Person(
                organisationUserId = json["organisation_user_id"] as String?
                    // Falls back to the siip_id key when organisation_user_id is missing
                    ?: json["siip_id"] as String,
                documents = (json["edocuments"] as List<Map<String, Any?>>?)
                    ?.map { EDocument.fromJson(it) }
                    ?.toMutableList() ?: mutableListOf(),
                chosenName = json["chosen_name"] as String?,
                phoneNumbers = (json["phone_numbers"] as List<String>).toMutableList(),
                emails = (json["emails"] as List<String>).toMutableList(),
                address = (json["address"] as Map<String, Any?>?)
                    ?.let { Address.fromJson(it) },
            )
        }
    }
}
