/*
 * Turns a decoded JSON object from the validity call into an overall flag, per-item results and
 * scoped person data.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.validity

import io.brarotix.packages.plugin.connectors.onboarding.http.ScopedPersonData

internal data class ValidityResponse(
    val allValid: Boolean,
    val validationResults: Map<String, Boolean>,
    val scopedPersonData: ScopedPersonData
) {
    companion object {
        internal fun fromJson(json: Map<String, Any?>): ValidityResponse {
            // allValid must be a JSON boolean; a null or any other type makes the cast throw.
            val allValid = json["allValid"] as Boolean
            // Generic types are erased, so this cast checks only that the value is a Map; a
            // non-Boolean entry fails only when it is read.
            val validationResults = json["validationResults"] as Map<String, Boolean>
            val scopedPersonData = ScopedPersonData.fromJson(json["scopedPersonData"] as Map<String, Any?>)

            return ValidityResponse(
                allValid, validationResults, scopedPersonData
            )
        }
    }
}
