/*
 * Offer failure for accepting an offer, carrying the message the caller supplies.
 */
package io.brarotix.packages.plugin.exceptions

class OfferAcceptFailedException(message: String) : OfferException(message)
