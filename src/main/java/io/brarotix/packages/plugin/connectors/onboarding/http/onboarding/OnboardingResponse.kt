/*
 * Holds the parsed onboarding reply. fromJson reads organizationUserId as a string and delegates
 * the nested scopedPersonData map to ScopedPersonData.fromJson.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.onboarding

import io.brarotix.packages.plugin.connectors.onboarding.http.ScopedPersonData

internal data class OnboardingResponse(
    val organizationUserId: String,
    val scopedPersonData: ScopedPersonData
) {
    internal companion object {
        /**
         * If either field is missing or has the wrong type, its cast fails and this throws.
         */
        internal fun fromJson(json: Map<String, Any?>): OnboardingResponse = OnboardingResponse(
            organizationUserId = json["organizationUserId"] as String,
            scopedPersonData = ScopedPersonData.fromJson(json["scopedPersonData"] as Map<String, Any?>)
        )
    }
}
