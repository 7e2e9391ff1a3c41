/*
 * Reasons a user cannot assign an item to themselves. Other covers any reason that is not
 * recognised.
 */
package io.brarotix.packages.plugin.models.ticketing

public enum class UserMayNotAssignToSelfReason {
    UserAlreadyHasTicketForEvent,
    UserAlreadyHasSimilarBundle,
    OfferWasCancelled,
    EventHasEnded,
    ItemCurrentlyReserved,
    Other
}
