/*
 * Offer failure without a message signalling that the offer is invalid.
 */
package io.brarotix.packages.plugin.exceptions

class OfferInvalidException : OfferException()
