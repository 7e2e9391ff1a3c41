/*
 * Offer failure without a message for when no items are available, exposing the affected right
 * type.
 */
package io.brarotix.packages.plugin.exceptions

import io.brarotix.packages.plugin.models.ticketing.RightType

class OfferNoItemsAvailableException(val rightType: RightType) : OfferException()
