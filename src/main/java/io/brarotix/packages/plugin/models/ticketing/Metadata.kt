/*
 * Wraps a single optional fixture id for an event, converts it to and from a one-key map, and
 * compares by that id alone.
 */
package io.brarotix.packages.plugin.models.ticketing

class Metadata(
    val sportmonksFixtureId: Int?
) {
    companion object {
        fun fromJson(json: Map<String, Any?>): Metadata = Metadata(json["sportmonks_fixture_id"] as Int?)
    }

    fun toJson(): Map<String, Any?> = mapOf(
        "sportmonks_fixture_id" to sportmonksFixtureId
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Metadata) return false
        return sportmonksFixtureId == other.sportmonksFixtureId
    }

    /**
     * A null id hashes as 0, the same as an id of 0.
     */
    override fun hashCode(): Int = sportmonksFixtureId ?: 0
}
