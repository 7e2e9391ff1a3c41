/*
 * Offer failure without a message for an invalid age; handlers read the right type, configuration
 * and nullable event UUID fields instead.
 */
package io.brarotix.packages.plugin.exceptions

import io.brarotix.packages.plugin.models.ticketing.Configuration
import io.brarotix.packages.plugin.models.ticketing.RightType

class OfferUserIsInvalidAgeException(
    val rightType: RightType,
    val configuration: Configuration,
    val eventUuid: String?
) : OfferException()
