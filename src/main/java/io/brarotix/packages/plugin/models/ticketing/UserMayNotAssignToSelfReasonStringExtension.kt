/*
 * Maps snake_case reason strings to UserMayNotAssignToSelfReason. Unlike RightType parsing, an
 * unknown string never throws; it falls back to Other, so an unrecognised reason value still
 * parses.
 */
package io.brarotix.packages.plugin.models.ticketing

public object UserMayNotAssignToSelfReasonStringExtension {
    public fun String.toUserMayNotAssignToSelfReason(): UserMayNotAssignToSelfReason {
        return when(this) {
            "user_already_has_ticket_for_event" -> UserMayNotAssignToSelfReason.UserAlreadyHasTicketForEvent
            "user_already_has_similar_bundle" -> UserMayNotAssignToSelfReason.UserAlreadyHasSimilarBundle
            "offer_was_cancelled" -> UserMayNotAssignToSelfReason.OfferWasCancelled
            "item_currently_reserved" -> UserMayNotAssignToSelfReason.ItemCurrentlyReserved
            "event_has_ended" -> UserMayNotAssignToSelfReason.EventHasEnded
            else -> UserMayNotAssignToSelfReason.Other
        }
    }
}
