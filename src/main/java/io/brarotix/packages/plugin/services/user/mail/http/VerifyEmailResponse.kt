/*
 * Builds a response with an optional siipId read from a parsed map.
 */
package io.brarotix.packages.plugin.services.user.mail.http

data class VerifyEmailResponse(
    val siipId: String?,
) {
    companion object {
        /**
         * A missing key gives a null siipId, but a non-String value throws.
         */
        internal fun fromJson(json: Map<String, Any>): VerifyEmailResponse {
            return VerifyEmailResponse(
                siipId = json["siipId"] as String?,
            )
        }
    }
}
