/*
 * Offer failure without a message that exposes the UUID of the event the user already has a ticket
 * for.
 */
package io.brarotix.packages.plugin.exceptions

class OfferUserAlreadyHasTicketForEventException(val eventUuid: String) : OfferException()
