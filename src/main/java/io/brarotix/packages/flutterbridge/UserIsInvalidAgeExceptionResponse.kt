/*
 * Carries the right type, configuration and optional event UUID of an invalid-age case, and turns
 * them into a map with snake_case keys for encoding.
 */
package io.brarotix.packages.flutterbridge

import io.brarotix.packages.plugin.models.ticketing.Configuration
import io.brarotix.packages.plugin.models.ticketing.RightType

class UserIsInvalidAgeExceptionResponse(

    val rightType: RightType,
    val configuration: Configuration,
    val eventUuid: String?

) {

    fun toJson(): Map<String, Any?> =
        mapOf(
            "right_type" to rightType.toString(),
            "event_uuid" to eventUuid,
            "configuration" to configuration.toJson(),
        )

}
