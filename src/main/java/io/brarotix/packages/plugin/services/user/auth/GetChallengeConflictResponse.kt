/*
 * Turns a decoded JSON map into a conflict response holding a message and a siipId.
 */
package io.brarotix.packages.plugin.services.user.auth

data class GetChallengeConflictResponse (
    val message: String,
    val siipId: String,
) {
    companion object {
        internal fun fromJson(json: Map<String, Any>): GetChallengeConflictResponse {
            // Each cast throws if its key is missing or not a String.
            val message = json["message"] as String
            val siipId = json["siipId"] as String

            return GetChallengeConflictResponse(message, siipId)
        }
    }
}
