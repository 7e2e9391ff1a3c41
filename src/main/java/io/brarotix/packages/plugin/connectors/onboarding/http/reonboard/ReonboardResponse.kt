/*
 * Turns a decoded JSON object from the re-onboarding call into an organization user id and scoped
 * person data. The scoped person data is parsed by ScopedPersonData.fromJson.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.reonboard

import io.brarotix.packages.plugin.connectors.onboarding.http.ScopedPersonData

internal data class ReonboardResponse(
    val organizationUserId: String,
    val scopedPersonData: ScopedPersonData
) {
    companion object {
        internal fun fromJson(json: Map<String, Any?>): ReonboardResponse {
            // A missing or non-string organizationUserId makes this cast throw, so parsing fails
            // rather than giving a partial response.
            val organizationUserId = json["organizationUserId"] as String
            val scopedPersonData = ScopedPersonData.fromJson(json["scopedPersonData"] as Map<String, Any?>)

            return ReonboardResponse(
                organizationUserId, scopedPersonData
            )
        }
    }
}
