/*
 * Builds a response holding a single emailId read from a parsed map.
 */
package io.brarotix.packages.plugin.services.user.mail.http

data class CreateEmailResponse(
    val emailId: String,
) {
    companion object {
        /**
         * Throws if emailId is missing or not a String, since the cast is non-nullable.
         */
        internal fun fromJson(json: Map<String, Any>): CreateEmailResponse {
            return CreateEmailResponse(
                emailId = json["emailId"] as String,
            )
        }
    }
}
