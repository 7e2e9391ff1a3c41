/*
 * Holds a code, turned into a one-entry map keyed "code".
 */
package io.brarotix.packages.plugin.services.user.mail.http

data class VerifyEmailRequest(
    val code: String,
) {
    internal fun toJson(): Map<String, Any> {
        return mapOf(
            "code" to code,
        )
    }
}
