/*
 * Holds a payload or an error and turns both into a map; a null error stays null rather than
 * becoming a nested map.
 */
package io.brarotix.packages.flutterbridge

data class BridgeResponse<T>(
    val data: T? = null,
    val error: BridgeResponseError? = null
) {
    fun toJson(): Map<String, Any?> {
        return mapOf(
            "data" to data,
            "error" to error?.toJson()
        )
    }
}
