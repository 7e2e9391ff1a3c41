package io.brarotix.packages.plugin.services.ticketing.ticket

import android.app.Activity

import com.fasterxml.jackson.core.type.TypeReference

import io.brarotix.packages.plugin.connectors.ticketing.TICKETING_BASE_URL
import io.brarotix.packages.plugin.connectors.ticketing.TicketingConnector
import io.brarotix.packages.plugin.exceptions.NotRegisteredException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.exceptions.TicketAssignToSelfFailedException
import io.brarotix.packages.plugin.exceptions.TicketCancelFailedException
import io.brarotix.packages.plugin.exceptions.TicketConvertFailedException
import io.brarotix.packages.plugin.exceptions.TicketCreateOfferFailedException
import io.brarotix.packages.plugin.exceptions.TicketRetractFailedException
import io.brarotix.packages.plugin.interceptors.AddUserAgentInterceptor
import io.brarotix.packages.plugin.interceptors.AuthInterceptor
import io.brarotix.packages.plugin.models.ticketing.Wallet
import io.brarotix.packages.plugin.services.InitializationService
import io.brarotix.packages.plugin.services.logging.LoggingService
import io.brarotix.packages.plugin.services.shareMenu.ShareMenuService
import io.brarotix.packages.plugin.services.ticketing.http.RightAcceptRequest
import io.brarotix.packages.plugin.services.ticketing.wallet.WalletService
import io.brarotix.packages.plugin.services.user.appBundleId.AppBundleIdService
import io.brarotix.packages.plugin.services.user.person.PersonService
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil

import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Retrofit

/**
 * Services related to tickets like retract, cancel, assign to self, create offer and convert.
 */
object TicketService {

    /**
     * Used both as the path segment that selects the right type and as the JSON key holding the
     * list of ticket uuids in offer payloads.
     */
    private const val rightTypePath = "tickets"

    /**
     * One connector is shared by all ticket calls; it is built once when the object is first
     * accessed.
     */
    internal val ticketingConnector: TicketingConnector

    init {
        // Both interceptors run on every ticketing request, adding the user agent and
        // authentication headers.
        val client = OkHttpClient().newBuilder()
            .addInterceptor(AddUserAgentInterceptor())
            .addInterceptor(AuthInterceptor())
            .build()

        this.ticketingConnector = Retrofit.Builder()
            .client(client)
            .baseUrl(TICKETING_BASE_URL)
            .build()
            .create(TicketingConnector::class.java)
    }

    /**
     * Retracts a ticket.
     * @param uuid The ticket uuid to retract.
     * @return The new wallet if retract right is successful.
     * @throws SiipPluginNotInitialized Siip plugin not initialized.
     * @throws TicketRetractFailedException Failed to retract the ticket.
     */
    suspend fun retract(uuid: String): Wallet {
        LoggingService.log("Ticket Retract")
        // Every public call checks initialization before doing any work, so an uninitialized
        // plugin fails fast without a network request.
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }
        return withContext(Dispatchers.IO) {
            // execute() is a blocking call, which is why it runs inside Dispatchers.IO. Network
            // errors surface as IOException, not as TicketRetractFailedException.
            val response = ticketingConnector.retractRight(rightTypePath, uuid).execute()
            val responseCode = response.code()
            if (responseCode == 200) {
                response.body()?.close()
                // The wallet is fetched again after the change rather than patched locally, so the
                // returned wallet reflects the server state. Any failure in that fetch propagates
                // to the caller.
                return@withContext runBlocking { WalletService.fetch() }
            } else {
                // On a non-2xx response Retrofit puts the payload in errorBody, so body() is
                // normally null here and the fallback message reads "responseBody null".
                var errorMessage = response.errorBody()?.string()
                if (errorMessage == null) {
                    errorMessage = "responseCode $responseCode responseBody ${response.body()?.string()}"
                }
                throw TicketRetractFailedException(errorMessage)
            }
        }
    }

    /**
     * Cancels a ticket.
     * @param uuid The ticket uuid to cancel.
     * @return The new wallet if cancel right is successful.
     * @throws SiipPluginNotInitialized Siip plugin not initialized.
     * @throws TicketCancelFailedException Failed to cancel the ticket.
     */
    suspend fun cancel(uuid: String): Wallet {
        LoggingService.log("Ticket Cancel")
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }
        return withContext(Dispatchers.IO) {
            val response = ticketingConnector.cancelRight(rightTypePath, uuid).execute()
            val responseCode = response.code()
            if (responseCode == 200) {
                response.body()?.close()
                return@withContext runBlocking { WalletService.fetch() }
            } else {
                var errorMessage = response.errorBody()?.string()
                if (errorMessage == null) {
                    errorMessage = "responseCode $responseCode responseBody ${response.body()?.string()}"
                }
                throw TicketCancelFailedException(errorMessage)
            }
        }
    }

    /**
     * Assigns a ticket to the registered person.
     * @param uuid The ticket uuid to assign to self.
     * @return The new wallet if assign to self is successful.
     * @throws SiipPluginNotInitialized Siip plugin not initialized.
     * @throws NotRegisteredException Cannot assign right to self. User is not registered yet.
     * @throws TicketAssignToSelfFailedException Failed to assign the ticket to self.
     */
    suspend fun assignToSelf(uuid: String): Wallet {
        LoggingService.log("Ticket Assign To Self")
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }
        // Assigning to self needs the registered person's state for the request payload; without
        // it the call fails before any network work.
        val personState = PersonService.personState ?: throw NotRegisteredException()
        return withContext(Dispatchers.IO) {
            // The uuid is sent both in the path and inside the multipart payload.
            val payload = RightAcceptRequest(personState, true).toMultipartData(uuid)
            val response = ticketingConnector.assignRightToSelf(rightTypePath, uuid, payload).execute()
            val responseCode = response.code()
            if (responseCode == 200) {
                response.body()?.close()
                return@withContext runBlocking { WalletService.fetch() }
            } else {
                var errorMessage = response.errorBody()?.string()
                if (errorMessage == null) {
                    errorMessage = "responseCode $responseCode responseBody ${response.body()?.string()}"
                }
                throw TicketAssignToSelfFailedException(errorMessage)
            }
        }
    }

    /**
     * Creates an offer for a ticket and opens the share menu with the text followed by the offer url.
     * @param activity Activity, as required by the share menu.
     * @param uuid The ticket uuid.
     * @param text The text to share before the offer url.
     * @param title The title of the share menu.
     * @return The wallet fetched after the share menu is closed.
     * @throws SiipPluginNotInitialized Siip plugin not initialized.
     * @throws TicketCreateOfferFailedException Failed to create the offer.
     */
    @Throws(SiipPluginNotInitialized::class)
    suspend fun createOffer(activity: Activity, uuid: String, text: String, title: String): Wallet {
        LoggingService.log("Ticket Create Offer")
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }

        return withContext(Dispatchers.IO) {
            // The continuation is resumed from the share menu's close callback, so this call
            // suspends until the user dismisses the menu, not just until the offer is created.
            // Resuming it twice would throw; each path below resumes exactly once.
            suspendCoroutine<Wallet> { continuation ->
                val payload =
                    mapOf(
                        rightTypePath to arrayOf(uuid),
                        "app_bundle_id" to AppBundleIdService.appBundleId
                    )
                val requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    JSONObject(payload).toString()
                )
                val response = ticketingConnector.createOffer(rightTypePath, requestBody).execute()
                val responseCode = response.code()
                val responseBody = response.body()?.string()
                // Offer creation signals success with 201, unlike the other ticket calls, which
                // expect 200. A 201 with no body is treated as a failure.
                if (responseCode == 201 && responseBody != null) {
                    // The body must be a flat JSON object of string values; a nested or non-string
                    // value makes this parse throw, and that exception escapes instead of a
                    // TicketCreateOfferFailedException.
                    val responseBodyMap = JsonUtil.JSON.readValue(responseBody, object : TypeReference<Map<String, String>>() {})
                    // getValue throws NoSuchElementException when the response has no "url" key,
                    // even on a 201.
                    val linkingUrl = responseBodyMap.getValue("url")
                    val shareMenuBody = "$text\n$linkingUrl"
                    ShareMenuService.share(activity, title, shareMenuBody) {
                        LoggingService.log("Closed Share Menu")
                        // The close callback runs on the main thread, so the wallet is fetched on
                        // the IO dispatcher; a failed fetch resumes the call with its exception.
                        CoroutineScope(Dispatchers.IO).launch { continuation.resumeWith(runCatching { WalletService.fetch() }) }
                    }
                } else {
                    var errorMessage = response.errorBody()?.string()
                    if (errorMessage == null) {
                        errorMessage = "responseCode $responseCode responseBody $responseBody"
                    }
                    continuation.resumeWithException(TicketCreateOfferFailedException(errorMessage))
                }
            }
        }
    }

    /**
     * Creates an offer for a ticket without opening the share menu.
     * @param uuid The ticket uuid.
     * @return The offer url.
     * @throws SiipPluginNotInitialized Siip plugin not initialized.
     * @throws TicketCreateOfferFailedException Failed to create the offer.
     */
    @Throws(SiipPluginNotInitialized::class)
    suspend fun createOfferWithoutOpeningShareMenu(uuid: String): String {
        LoggingService.log("Ticket Create Offer Without Opening Share Menu")
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }
        // Same request and success rules as createOffer, but the url is returned to the caller
        // instead of being shared, so no Activity is needed.
        return withContext(Dispatchers.IO) {
            val payload =
                mapOf(
                    rightTypePath to arrayOf(uuid),
                    "app_bundle_id" to AppBundleIdService.appBundleId
                )
            val requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                JSONObject(payload).toString()
            )
            val response = ticketingConnector.createOffer(rightTypePath, requestBody).execute()
            val responseCode = response.code()
            val responseBody = response.body()?.string()
            if (responseCode == 201 && responseBody != null) {
                val responseBodyMap = JsonUtil.JSON.readValue(responseBody, object : TypeReference<Map<String, String>>() {})
                return@withContext responseBodyMap.getValue("url")
            } else {
                var errorMessage = response.errorBody()?.string()
                if (errorMessage == null) {
                    errorMessage = "responseCode $responseCode responseBody $responseBody"
                }
                throw TicketCreateOfferFailedException(errorMessage)
            }
        }
    }

    /**
     * Converts a ticket.
     * @param uuid The ticket uuid to convert.
     * @return The new wallet if convert is successful.
     * @throws SiipPluginNotInitialized Siip plugin not initialized.
     * @throws TicketConvertFailedException Failed to convert the ticket
     */
    suspend fun convert(uuid: String): Wallet {
        LoggingService.log("Ticket Convert")
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }
        return withContext(Dispatchers.IO) {
            // Unlike the other calls, convert takes no right-type path segment.
            val response = ticketingConnector.convertTicket(uuid).execute()
            val responseCode = response.code()
            if (responseCode == 200) {
                response.body()?.close()
                return@withContext runBlocking { WalletService.fetch() }
            } else {
                var errorMessage = response.errorBody()?.string()
                if (errorMessage == null) {
                    errorMessage = "responseCode $responseCode responseBody ${response.body()?.string()}"
                }
                throw TicketConvertFailedException(errorMessage)
            }
        }
    }
}
