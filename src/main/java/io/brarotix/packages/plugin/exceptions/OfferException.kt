/*
 * Base type for offer failures; the message defaults to null when it is omitted.
 */
package io.brarotix.packages.plugin.exceptions

abstract class OfferException(message: String? = null) : Exception(message)
