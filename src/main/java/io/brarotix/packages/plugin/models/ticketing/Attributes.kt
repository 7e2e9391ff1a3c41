/*
 * Maps keys to attributes and can give an optional preferred key order. getSortedAttributes merges
 * that order with the map's own iteration order. Attributes are parsed one by one through
 * Attribute.fromJson, so each one takes its localized text from the locale at parse time.
 */
package io.brarotix.packages.plugin.models.ticketing

class Attributes(
    val data: Map<String, Attribute>,
    val suggestedOrder: List<String>?,
) {
    /**
     * With data keys a, b and c and order [c, x, a], the result is [c, a, b]. x is skipped because
     * it has no entry, and b follows in map order. A key repeated in the order appears twice. With
     * no order, all values come back in map order.
     */
    fun getSortedAttributes(): List<Attribute> {
        val orderKeys = suggestedOrder ?: return data.values.toList()
        val sortedElements = orderKeys.filter { key -> data[key] != null }
            .map { key -> data[key]!! }
        val unsortedElements = data.entries.filter { (key, _) ->
            !orderKeys.contains(key)
        }.map { it.value }

        return sortedElements + unsortedElements
    }

    fun toJson(): Map<String, Any?> = mapOf(
        "data" to data.mapValues { it.value.toJson() },
        "suggested_order" to suggestedOrder,
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Attributes) return false

        if (data != other.data) return false
        if (suggestedOrder != other.suggestedOrder) return false

        return true
    }

    override fun hashCode(): Int {
        var result = data.hashCode()
        result = 31 * result + (suggestedOrder?.hashCode() ?: 0)
        return result
    }

    companion object {
        /**
         * The data key must be present and hold maps, otherwise the casts throw.
         */
        fun fromJson(json: Map<String, Any?>): Attributes {
            val attributes = json["data"] as Map<String, Any>
            return Attributes(
                data = attributes.mapValues { Attribute.fromJson(it.value as Map<String, Any>) },
                suggestedOrder = json["suggested_order"] as List<String>?,
            )
        }
    }
}
