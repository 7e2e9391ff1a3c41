/*
 * Holds an error code, zero unless given, and an optional message, turned into a two-key map.
 */
package io.brarotix.packages.flutterbridge

data class BridgeResponseError(
    val code: Int = 0,
    val message: String?
) {
    fun toJson(): Map<String, Any?> {
        return mapOf(
            "code" to code,
            "message" to message
        )
    }
}
