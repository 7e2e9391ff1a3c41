/*
 * Offer failure without a message for when the user already has a similar bundle.
 */
package io.brarotix.packages.plugin.exceptions

class OfferUserAlreadyHasSimilarBundleException : OfferException()
