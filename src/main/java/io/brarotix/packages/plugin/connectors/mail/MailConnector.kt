/*
 * Declares Retrofit calls that create a mail and verify it by id, each sending a request body
 * built by the caller, plus the base URL they resolve against.
 */
package io.brarotix.packages.plugin.connectors.mail

import io.brarotix.packages.plugin.services.InitializationService
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface MailConnector {
    //--------------------------POST REQUESTS-----------------------------
    @POST("v1/mails")
    fun createEmail(
        @Body body: RequestBody
    ): Call<ResponseBody>

    /**
     * The caller supplies the mail id as a path segment, and the body is sent as given.
     */
    @PUT("v1/mails/{emailId}/verify")
    fun verifyEmail(
        @Path("emailId") emailId: String,
        @Body body: RequestBody
    ): Call<ResponseBody>
}

/**
 * Resolved like the Keycloak URL: the system property yields host/mail/api/, or else the debug
 * flag picks the staging or production host.
 */
internal val MAIL_BASE_URL: String
    get() = System.getProperty("siip.server.url")?.let { "$it/mail/api/" } ?: if (InitializationService.isDebugMode) {
        "https://mail.staging.example/api/"
    } else {
        "https://mail.example/api/"
    }
