/*
 * Offer failure for fetching offers; the message is optional and may be null.
 */
package io.brarotix.packages.plugin.exceptions

class OfferFetchFailedException(message: String? = null) : OfferException(message)
