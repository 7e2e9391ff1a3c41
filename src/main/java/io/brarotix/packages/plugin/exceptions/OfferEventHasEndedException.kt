/*
 * Offer failure without a message for an ended event, exposing the affected right type.
 */
package io.brarotix.packages.plugin.exceptions

import io.brarotix.packages.plugin.models.ticketing.RightType

class OfferEventHasEndedException(val rightType: RightType) : OfferException()
