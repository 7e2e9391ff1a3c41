/*
 * Declares Retrofit endpoints for the ticketing backend; each returns an unexecuted
 * Call<ResponseBody>, leaving execution and body parsing to callers. Paths resolve against
 * TICKETING_BASE_URL: the siip.server.url system property plus /ticketing/api/ when set, otherwise
 * a staging or production host picked by InitializationService.isDebugMode.
 */
package io.brarotix.packages.plugin.connectors.ticketing

import io.brarotix.packages.plugin.services.InitializationService
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Connector for the ticketing API
 */
interface TicketingConnector {

/**----------------------------------------------------------------------------------*
 * Get ticketing backend endpoint interface methods
 *----------------------------------------------------------------------------------*/

    @GET("v1/wallet")
    fun fetchWallet(@Query("app") appId: String? = null): Call<ResponseBody>

/**----------------------------------------------------------------------------------*
 * Offer and right ticketing backend endpoint interface methods
 *----------------------------------------------------------------------------------*/

    @POST("v0/{path}/offers")
    fun createOffer(@Path("path") rightTypePath: String,
                    @Body body: RequestBody): Call<ResponseBody>

    /**
     * Fills the uuid segment from the transfer UUID; callers build the multipart parts themselves.
     */
    @POST("v1/offers/{uuid}/accept")
    fun acceptOffer(@Path("uuid") transferUuid: String, @Body body: MultipartBody): Call<ResponseBody>

    /**
     * Retrofit path-encodes both values, so a slash in rightTypePath is escaped rather than
     * becoming a new segment.
     */
    @POST("v0/{rightTypePath}/{uuid}/retract")
    fun retractRight(@Path("rightTypePath") rightTypePath: String, @Path("uuid") uuid: String): Call<ResponseBody>

    /**
     * Same path shape as retractRight; only the final action segment differs.
     */
    @POST("v0/{rightTypePath}/{uuid}/cancel")
    fun cancelRight(@Path("rightTypePath") rightTypePath: String, @Path("uuid") uuid: String): Call<ResponseBody>

    /**
     * Reads under v0, while acceptOffer posts under v1 for the same transfer UUID.
     */
    @GET("v0/offers/{uuid}")
    fun fetchOffer(@Path("uuid") transferUuid: String): Call<ResponseBody>

    /**
     * Unlike retract and cancel, this call sends a multipart body.
     */
    @POST("v1/{rightTypePath}/{uuid}/visitor")
    fun assignRightToSelf(@Path("rightTypePath") rightTypePath: String, @Path("uuid") uuid: String, @Body body: MultipartBody): Call<ResponseBody>

    /**
     * Only the ticket UUID varies; the tickets segment is fixed and no body is declared.
     */
    @POST("v1/tickets/{uuid}/companion")
    fun convertTicket(@Path("uuid") ticketUuid: String): Call<ResponseBody>

}

/**
 * Gets the Ticketing API URL depending on the app state(debug or release)

 * @return the ticketing URL
 */

internal val TICKETING_BASE_URL: String
    get() = System.getProperty("siip.server.url")?.let { "$it/ticketing/api/" } ?: if (InitializationService.isDebugMode) "https://ticketing.staging.provider.example/api/" else "https://ticketing.provider.example/api/"
