package io.brarotix.packages.plugin.services.ticketing.offer

import com.fasterxml.jackson.core.type.TypeReference

import io.brarotix.packages.plugin.exceptions.MissingInformationOnDocument
import io.brarotix.packages.plugin.exceptions.NotRegisteredException
import io.brarotix.packages.plugin.exceptions.OfferAcceptFailedException
import io.brarotix.packages.plugin.exceptions.OfferEventHasEndedException
import io.brarotix.packages.plugin.exceptions.OfferFetchFailedException
import io.brarotix.packages.plugin.exceptions.OfferInvalidException
import io.brarotix.packages.plugin.exceptions.OfferNoItemsAvailableException
import io.brarotix.packages.plugin.exceptions.OfferUserAlreadyHasSimilarBundleException
import io.brarotix.packages.plugin.exceptions.OfferUserAlreadyHasTicketForEventException
import io.brarotix.packages.plugin.exceptions.OfferUserIsInvalidAgeException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.models.ticketing.Configuration
import io.brarotix.packages.plugin.models.ticketing.RightType
import io.brarotix.packages.plugin.models.ticketing.RightTypeExtension.toRightType
import io.brarotix.packages.plugin.models.ticketing.UserMayNotAssignToSelfReason
import io.brarotix.packages.plugin.models.ticketing.UserMayNotAssignToSelfReasonStringExtension.toUserMayNotAssignToSelfReason
import io.brarotix.packages.plugin.models.ticketing.Wallet
import io.brarotix.packages.plugin.models.ticketing.offer.Offer
import io.brarotix.packages.plugin.models.ticketing.offer.OfferTicket
import io.brarotix.packages.plugin.models.ticketing.offer.OfferTicketBundle
import io.brarotix.packages.plugin.services.InitializationService
import io.brarotix.packages.plugin.services.logging.LoggingService
import io.brarotix.packages.plugin.services.ticketing.ticket.TicketService
import io.brarotix.packages.plugin.services.ticketing.http.RightAcceptRequest
import io.brarotix.packages.plugin.services.ticketing.wallet.WalletService
import io.brarotix.packages.plugin.services.user.person.PersonService
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Services related to offers received from others: fetch an offer and accept it.
 */
object OfferService {

    /**
     * Fetches an offer and checks that the registered person may accept it.
     * @param uuid The offer uuid.
     * @return The offer: an OfferTicket or an OfferTicketBundle.
     * @throws SiipPluginNotInitialized Siip plugin not initialized.
     * @throws NotRegisteredException The user is not registered yet.
     * @throws MissingInformationOnDocument The document of the user has no date of birth.
     * @throws OfferInvalidException The offer doesn't exist or was cancelled.
     * @throws OfferNoItemsAvailableException The items of the offer are currently reserved.
     * @throws OfferUserAlreadyHasTicketForEventException The user already has a ticket for the event.
     * @throws OfferUserAlreadyHasSimilarBundleException The user already has a similar bundle.
     * @throws OfferEventHasEndedException The event of the offer has ended.
     * @throws OfferUserIsInvalidAgeException The age of the user is outside the visitor ages of the offer.
     * @throws OfferFetchFailedException Failed to fetch the offer.
     */
    suspend fun fetch(uuid: String): Offer {
        // Logged before the checks, so calls that fail on initialization or registration still
        // show up.
        LoggingService.log("Offer Fetch")
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }
        // The age of the person is checked against the offer, so an unregistered user fails
        // before any network work.
        val personState = PersonService.personState ?: throw NotRegisteredException()
        // The blocking execute and the body reads run on the IO dispatcher, not on the caller's
        // thread.
        return withContext(Dispatchers.IO) {
            val response = TicketService.ticketingConnector.fetchOffer(uuid).execute()
            val responseCode = response.code()
            // A response body can be read only once, so it is kept as a string for both parsing
            // and the error message.
            val responseBody = response.body()?.string()
            // An unknown offer uuid is an invalid offer, not a failed fetch.
            if (responseCode == 404) {
                throw OfferInvalidException()
            }
            // A non-200 code or a missing body falls back to the error body, then to a message
            // built from the code and the body.
            if (responseCode != 200 || responseBody == null) {
                var errorMessage = response.errorBody()?.string()
                if (errorMessage == null) {
                    errorMessage = "responseCode $responseCode responseBody $responseBody"
                }
                throw OfferFetchFailedException(errorMessage)
            }

            // The body holds the keys that Offer.toJson writes, and the reason why the user may
            // not accept the offer, which is absent or null when the user may.
            val offerJson = JsonUtil.JSON.readValue(responseBody, object : TypeReference<Map<String, Any?>>() {})
            // A missing key or one of another type makes these casts throw, and that error is not
            // turned into an offer exception.
            val rightType = (offerJson["right_type"] as String).toRightType()
            @Suppress("UNCHECKED_CAST")
            val configuration = Configuration.fromJson(offerJson["configuration"] as Map<String, Any?>)
            val eventUuid = offerJson["event_uuid"] as String?

            (offerJson["user_may_not_assign_to_self_reason"] as String?)?.let { reason ->
                throw when (reason.toUserMayNotAssignToSelfReason()) {
                    // This branch reads event_uuid again with a non-null cast, so this reason
                    // needs the event uuid in the body.
                    UserMayNotAssignToSelfReason.UserAlreadyHasTicketForEvent -> OfferUserAlreadyHasTicketForEventException(offerJson["event_uuid"] as String)
                    UserMayNotAssignToSelfReason.UserAlreadyHasSimilarBundle -> OfferUserAlreadyHasSimilarBundleException()
                    UserMayNotAssignToSelfReason.OfferWasCancelled -> OfferInvalidException()
                    UserMayNotAssignToSelfReason.EventHasEnded -> OfferEventHasEndedException(rightType)
                    UserMayNotAssignToSelfReason.ItemCurrentlyReserved -> OfferNoItemsAvailableException(rightType)
                    // A reason this version does not know is reported as it was sent.
                    UserMayNotAssignToSelfReason.Other -> OfferFetchFailedException(reason)
                }
            }

            // Both bounds are inclusive and a missing bound sets no limit, as in
            // Right.isPersonCorrectAge. The age is taken from the person's first document and is
            // needed only when the offer sets a bound.
            if (configuration.minVisitorAge != null || configuration.maxVisitorAge != null) {
                // Reached only when the body gave no reason, so a reason always wins over an age
                // mismatch.
                val age = personState.age ?: throw MissingInformationOnDocument("DateOfBirth")
                // E.g. min 16 and max 25: ages 16 and 25 pass, while 15 and 26 throw; with only
                // max 25 set, every age up to 25 passes.
                if (age < (configuration.minVisitorAge ?: 0) || age > (configuration.maxVisitorAge ?: Int.MAX_VALUE)) {
                    throw OfferUserIsInvalidAgeException(rightType, configuration, eventUuid)
                }
            }

            // The when has no else branch, so a new RightType needs its own Offer here before it
            // compiles.
            return@withContext when (rightType) {
                // A ticket offer needs the event and ticket keys in the body; a missing one makes
                // its cast throw.
                RightType.Ticket -> OfferTicket(
                    configuration,
                    offerJson["event_uuid"] as String,
                    offerJson["event_name"] as String,
                    offerJson["ticket_uuid"] as String,
                    offerJson["ticket_type"] as String
                )
                RightType.TicketBundle -> OfferTicketBundle(
                    configuration,
                    offerJson["ticket_bundle_type"] as String
                )
            }
        }
    }

    /**
     * Accepts an offer.
     * @param uuid The offer uuid to accept.
     * @param becomesVisitor Whether the registered person becomes the visitor of the offered items.
     * @return The new wallet if accept is successful.
     * @throws SiipPluginNotInitialized Siip plugin not initialized.
     * @throws NotRegisteredException Cannot accept the offer. User is not registered yet.
     * @throws OfferAcceptFailedException Failed to accept the offer.
     */
    suspend fun accept(uuid: String, becomesVisitor: Boolean): Wallet {
        LoggingService.log("Offer Accept")
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }
        // Accepting needs the registered person's state for the request payload; without it the
        // call fails before any network work.
        val personState = PersonService.personState ?: throw NotRegisteredException()
        return withContext(Dispatchers.IO) {
            val payload = RightAcceptRequest(personState, becomesVisitor).toMultipartData(uuid)
            val response = TicketService.ticketingConnector.acceptOffer(uuid, payload).execute()
            val responseCode = response.code()
            // Only 200 counts as success, and any other 2xx is reported as a failed accept. If the
            // wallet fetch that follows fails, its exception reaches the caller even though the
            // server accepted the offer.
            if (responseCode == 200) {
                // The wallet is fetched again after accepting, so it holds the accepted items.
                return@withContext runBlocking { WalletService.fetch() }
            } else {
                var errorMessage = response.errorBody()?.string()
                if (errorMessage == null) {
                    errorMessage = "responseCode $responseCode responseBody ${response.body()?.string()}"
                }
                throw OfferAcceptFailedException(errorMessage)
            }
        }
    }
}
