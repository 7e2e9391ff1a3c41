/*
 * Keeps one pass/fail flag per checked element under a string key. The passive authenticators fill
 * it through put or putAll, and callers then read it as a whole through isValid or toErrorMessage.
 */
package io.brarotix.packages.plugin.mrtd.passiveAuthentication

import java.util.HashMap

/**
 * Represents the result of a passive authentication in a  [MrtdCard]
 */
class PassiveAuthenticationResult {

    internal var validationResults: MutableMap<String, Boolean> = HashMap()

    /**
     * An empty map means nothing was checked, so the result counts as invalid rather than
     * vacuously true.
     */
    internal val isValid: Boolean
        get() = if (validationResults.isEmpty()) false else validationResults.values.all { it }

    internal fun put(key: String, value: Boolean) {
        this.validationResults[key] = value
    }

    internal fun putAll(map: Map<String, Boolean>) {
        this.validationResults.putAll(map)
    }

    internal fun toErrorMessage(): String {
        val builder = StringBuilder()
        // Only failed keys are listed, in HashMap order. For example, photoHash=false gives
        // "photoHash is not valid. ", and an all-valid result gives an empty string.
        validationResults.forEach { k, v -> if (!v) builder.append("$k is not valid. ") }
        return builder.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is PassiveAuthenticationResult)
            return false
        // Equality, and hashCode below, depend only on the key-to-flag map.
        return this.validationResults == other.validationResults
    }

    override fun hashCode(): Int {
        return validationResults.hashCode()
    }
}
