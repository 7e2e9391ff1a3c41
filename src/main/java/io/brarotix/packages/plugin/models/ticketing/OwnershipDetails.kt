/*
 * Wraps one is_owner flag, reads it from and writes it to a one-key map, and compares by that
 * flag.
 */
package io.brarotix.packages.plugin.models.ticketing

class OwnershipDetails(
    val isOwner: Boolean
) {
    companion object {
        /**
         * The key is required: a missing, null or non-Boolean value makes the cast throw.
         */
        fun fromJson(json: Map<String, Any?>): OwnershipDetails = OwnershipDetails(
            isOwner = json["is_owner"] as Boolean
        )
    }

    fun toJson(): Map<String, Any?> = mapOf(
        "is_owner" to isOwner
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OwnershipDetails) return false
        return isOwner == other.isOwner
    }

    override fun hashCode(): Int = isOwner.hashCode()
}
