/*
 * Creates, retracts, cancels and self-assigns ticket bundles through a ticketing HTTP API, then
 * returns either the refreshed wallet or a share URL. One Retrofit connector is built when the
 * object is first used, and every call shares it. Each public method first checks
 * InitializationService.initialized, then runs its blocking request on the IO dispatcher. Retract,
 * cancel and assign-to-self need status 200, close the response body and load the wallet through
 * WalletService.fetch. The two offer methods post a JSON body and need status 201 with a body that
 * has a "url" entry: one opens a share menu with that URL and returns the wallet after the menu
 * closes, and the other returns the URL itself.
 */
package io.brarotix.packages.plugin.services.ticketing.ticketBundle

import android.app.Activity

import com.fasterxml.jackson.core.type.TypeReference

import io.brarotix.packages.plugin.connectors.ticketing.TICKETING_BASE_URL
import io.brarotix.packages.plugin.connectors.ticketing.TicketingConnector
import io.brarotix.packages.plugin.exceptions.NotRegisteredException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.exceptions.TicketBundleAssignToSelfFailedException
import io.brarotix.packages.plugin.exceptions.TicketBundleCancelFailedException
import io.brarotix.packages.plugin.exceptions.TicketBundleCreateOfferFailedException
import io.brarotix.packages.plugin.exceptions.TicketBundleRetractFailedException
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
 * Service handling Ticket Bundles
 *
 * @suppress
 * @hide
 */

internal object TicketBundleService {
    /**
     * Set once in init from the Retrofit instance, and every request in this object goes through
     * it.
     */
    private val ticketingConnector: TicketingConnector
    /**
     * Passed as the right-type path segment to every connector call here, so each request targets
     * bundles.
     */
    private const val rightTypePath = "bundles"

    /**
     * Runs once, on first access to the object, so every request shares this client and the
     * user-agent and auth interceptors it adds.
     */
    init {
        val client = OkHttpClient().newBuilder()
                .addInterceptor(AddUserAgentInterceptor())
                .addInterceptor(AuthInterceptor())
                .build()

        val retrofit = Retrofit.Builder()
                .client(client)
                .baseUrl(TICKETING_BASE_URL)
                .build()

        ticketingConnector = retrofit.create(TicketingConnector::class.java)
    }

    /**
     * Throws SiipPluginNotInitialized before any network work when the plugin is not initialized,
     * and otherwise returns the wallet fetched after a successful retract.
     */
    suspend fun retract(uuid: String): Wallet {
        LoggingService.log("Ticket Bundle Retract")

        // check if plugin has been initialized
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }

        return withContext(Dispatchers.IO) {
            // execute() blocks the calling thread, which is why the call runs inside
            // withContext(Dispatchers.IO).
            val response = ticketingConnector.retractRight(rightTypePath, uuid).execute()
            val responseCode = response.code()
            if (responseCode != 200) {
                // The message prefers the error body and falls back to the code and success body
                // only when that is null; for example, a 204 reply has no error body, so the
                // message becomes "responseCode 204 responseBody " followed by its body text.
                val errorMessage = response.errorBody()?.string() ?: "responseCode $responseCode responseBody ${response.body()?.string()}"

                // return appropriate error
                throw TicketBundleRetractFailedException(errorMessage)
            }
            // Closes the unread success body to release the connection before the wallet is
            // fetched.
            response.body()?.close()

            // runBlocking holds the IO thread until WalletService.fetch finishes, and any
            // exception from the fetch reaches the caller.
            return@withContext runBlocking { WalletService.fetch() }
        }
    }

    /**
     * Follows the same flow as retract but calls cancelRight and throws
     * TicketBundleCancelFailedException on any status other than 200.
     */
    suspend fun cancel(uuid: String): Wallet {
        LoggingService.log("Ticket Bundle Cancel")

        // check if plugin has been initialized
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }

        return withContext(Dispatchers.IO) {
            val response = ticketingConnector.cancelRight(rightTypePath, uuid).execute()
            val responseCode = response.code()
            if (responseCode != 200) {
                val errorMessage = response.errorBody()?.string() ?: "responseCode $responseCode responseBody ${response.body()?.string()}"

                // return appropriate error
                throw TicketBundleCancelFailedException(errorMessage)
            }
            response.body()?.close()

            return@withContext runBlocking { WalletService.fetch() }
        }
    }

    suspend fun assignToSelf(uuid: String): Wallet {
        LoggingService.log("Ticket Bundle Assign To Self")

        // check if plugin has been initialized
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }

        // A registered person is required, so a null personState fails with NotRegisteredException
        // before any request is sent.
        val person = PersonService.personState ?: throw NotRegisteredException()

        return withContext(Dispatchers.IO) {
            // The accept request carries the person and a true flag, turned into multipart parts
            // for this uuid.
            val response = ticketingConnector.assignRightToSelf(rightTypePath, uuid, RightAcceptRequest(person, true).toMultipartData(uuid)).execute()
            val responseCode = response.code()
            if (responseCode != 200) {
                val errorMessage = response.errorBody()?.string() ?: "responseCode $responseCode responseBody ${response.body()?.string()}"

                // return appropriate error
                throw TicketBundleAssignToSelfFailedException(errorMessage)
            }
            response.body()?.close()

            return@withContext runBlocking { WalletService.fetch() }
        }
    }

    /**
     * Creates an offer for one bundle, opens the share menu with its URL and returns the wallet
     * fetched after the menu closes.
     */
    suspend fun createOffer(
        activity: Activity,
        uuid: String,
        title: String,
        text: String
    ): Wallet {
        LoggingService.log("Ticket Bundle Create Offer")

        // check if plugin has been initialized
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }

        return withContext(Dispatchers.IO) {
            // suspendCoroutine keeps the call suspended until either the failure branch or the
            // share-menu callback resumes cont, and each path resumes it exactly once.
            suspendCoroutine<Wallet> { cont ->
                val parameters = mapOf("bundles" to arrayOf(uuid), "app_bundle_id" to AppBundleIdService.appBundleId)
                val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject(parameters).toString())
                val response = ticketingConnector.createOffer(rightTypePath, body).execute()
                val responseCode = response.code()
                // string() reads the whole body, so it is read once here; a null body counts as
                // failure just like any status other than 201.
                val responseBody = response.body()?.string()
                if (responseCode != 201 || responseBody == null) {
                    val responseErrorBody = response.errorBody()?.string() ?: "responseCode $responseCode responseBody $responseBody"
                    cont.resumeWithException(TicketBundleCreateOfferFailedException(responseErrorBody))
                } else {
                    // The reply is parsed as a string-to-string map, and getValue throws
                    // NoSuchElementException when it has no "url" key.
                    val parsedResponse = JsonUtil.JSON.readValue(responseBody, object : TypeReference<Map<String, String>>() {})
                    val shareUrl = parsedResponse.getValue("url")
                    // The shared text is the caller's text followed by the URL on the next line.
                    val sharePayload = "$text\n$shareUrl"
                    ShareMenuService.share(activity, title, sharePayload) {
                        LoggingService.log("Closed Share Menu")
                        // The wallet is fetched only after the user closes the share menu, so the
                        // returned wallet reflects any change made while it was open; the fetch
                        // runs on the IO dispatcher, off the main thread that runs this callback,
                        // and a failed fetch resumes the call with its exception.
                        CoroutineScope(Dispatchers.IO).launch { cont.resumeWith(runCatching { WalletService.fetch() }) }
                    }
                }
            }
        }
    }

    /**
     * Sends the same offer request as createOffer but returns the URL string without showing a
     * share menu or fetching the wallet.
     */
    suspend fun createOfferWithoutOpeningShareMenu(uuid: String): String {
        LoggingService.log("Ticket Bundle Create Offer Without Opening Share Menu")

        // check if plugin has been initialized
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }
        return withContext(Dispatchers.IO) {
            val parameters = mapOf("bundles" to arrayOf(uuid), "app_bundle_id" to AppBundleIdService.appBundleId)
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject(parameters).toString())
            val response = ticketingConnector.createOffer(rightTypePath, body).execute()
            val responseCode = response.code()
            val responseBody = response.body()?.string()
            if (responseCode != 201 || responseBody == null) {
                val responseErrorBody = response.errorBody()?.string() ?: "responseCode $responseCode responseBody $responseBody"
                throw TicketBundleCreateOfferFailedException(responseErrorBody)
            } else {
                val parsedResponse = JsonUtil.JSON.readValue(responseBody, object : TypeReference<Map<String, String>>() {})
                // getValue throws NoSuchElementException when the parsed map has no "url" key.
                return@withContext parsedResponse.getValue("url")
            }
        }
    }
}
