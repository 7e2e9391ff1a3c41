/*
 * Holds an email and appBundleId, exposed as a two-entry map keyed by those names.
 */
package io.brarotix.packages.plugin.services.user.mail.http

data class CreateEmailRequest(
    val email: String,
    val appBundleId: String,
) {
    internal fun toJson(): Map<String, Any> {
        return mapOf(
            "email" to email,
            "appBundleId" to appBundleId,
        )
    }
}
