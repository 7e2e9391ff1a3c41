/*
 * Registers an email address with a remote mail endpoint, confirms it with a code, and then
 * attaches the address to the current person. `create` posts the address with the app bundle id,
 * stores the returned email id against the address in an in-memory map, and returns the id.
 * `verify` must follow `create` in the same process, because it rejects ids absent from that map.
 * Both calls require `InitializationService.initialized`, run the blocking HTTP call on the IO
 * dispatcher, and turn failure status codes into exceptions.
 */
package io.brarotix.packages.plugin.services.user.mail

import com.fasterxml.jackson.core.type.TypeReference

import io.brarotix.packages.plugin.connectors.mail.MAIL_BASE_URL
import io.brarotix.packages.plugin.connectors.mail.MailConnector
import io.brarotix.packages.plugin.exceptions.CreateEmailFailedException
import io.brarotix.packages.plugin.exceptions.EmailCodeInvalidException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.exceptions.VerifyEmailFailedException
import io.brarotix.packages.plugin.interceptors.AddUserAgentInterceptor
import io.brarotix.packages.plugin.interceptors.AuthInterceptor
import io.brarotix.packages.plugin.models.person.Person
import io.brarotix.packages.plugin.services.InitializationService
import io.brarotix.packages.plugin.services.logging.LoggingService
import io.brarotix.packages.plugin.services.user.appBundleId.AppBundleIdService
import io.brarotix.packages.plugin.services.user.mail.http.CreateEmailRequest
import io.brarotix.packages.plugin.services.user.mail.http.CreateEmailResponse
import io.brarotix.packages.plugin.services.user.mail.http.VerifyEmailRequest
import io.brarotix.packages.plugin.services.user.mail.http.VerifyEmailResponse
import io.brarotix.packages.plugin.services.user.person.PersonService
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil

import java.net.HttpURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.create

object MailService {
    // Email address per email id handed out by create, looked up again on verify.
    private val tempEmailIdStorage: MutableMap<String, String> = mutableMapOf()

    /**
     * Every request passes through the user-agent interceptor and then the auth interceptor, in
     * the order they are added, against the shared mail base URL.
     */
    private val mailConnector: MailConnector = Retrofit
        .Builder()
        .client(
            OkHttpClient().newBuilder()
                .addInterceptor(AddUserAgentInterceptor())
                .addInterceptor(AuthInterceptor())
                .build()
        )
        .baseUrl(MAIL_BASE_URL)
        .build()
        .create()

    @Throws(SiipPluginNotInitialized::class)
    suspend fun create(
        email: String
    ): String {
        LoggingService.log("Create Email")

        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }

        return withContext(Dispatchers.IO) {
            val call = mailConnector.createEmail(
                RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    JSONObject(CreateEmailRequest(email, AppBundleIdService.appBundleId).toJson()).toString()
                )
            )
            val responseResult = call.execute()
            val statusCode = responseResult.code()
            val response = responseResult.body()?.string()

            // Only 201 with a body counts as success, so even a 200 throws here. For example, a
            // 500 with no error body gives the message "responseCode 500 responseBody null" or
            // similar, with the actual body text in place of null if one was sent.
            if (statusCode != HttpURLConnection.HTTP_CREATED || response == null) {
                val errorResponse = responseResult.errorBody()?.string()
                throw CreateEmailFailedException(
                    errorResponse
                        ?: "responseCode $statusCode responseBody $response"
                )
            }
            val emailResponse = CreateEmailResponse.fromJson(
                JsonUtil.JSON.readValue(response, object : TypeReference<Map<String, Any>>() {})
            )

            // Recording the id here is what lets `verify` accept it later. A failed create throws
            // before this line and stores nothing.
            tempEmailIdStorage[emailResponse.emailId] = email

            emailResponse.emailId
        }
    }

    @Throws(
        SiipPluginNotInitialized::class,
        VerifyEmailFailedException::class
    )
    suspend fun verify(emailId: String, code: String): Person {
        LoggingService.log("Verify Email")

        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }

        // This step only checks that the id exists. The address itself is read from the map again
        // after the network call.
        tempEmailIdStorage[emailId]
            ?: throw VerifyEmailFailedException("EmailId doesn't exist")

        return withContext(Dispatchers.IO) {
            val call = mailConnector.verifyEmail(
                emailId,
                RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    JSONObject(VerifyEmailRequest(code).toJson()).toString()
                )
            )
            val responseResult = call.execute()
            val statusCode = responseResult.code()
            val response = responseResult.body()?.string()

            // A 400 is treated as a wrong code and is checked before the generic non-200 branch,
            // so it surfaces as `EmailCodeInvalidException` rather than
            // `VerifyEmailFailedException`.
            if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                throw EmailCodeInvalidException()
            }

            if (statusCode != HttpURLConnection.HTTP_OK) {
                val errorResponse = responseResult.errorBody()?.string()
                throw VerifyEmailFailedException(
                    errorResponse
                        ?: "responseCode $statusCode responseBody $response"
                )
            }

            // A 200 with an absent or blank body skips the organisation id update but still adds
            // the email below.
            response?.takeIf { it.isNotBlank() }
                ?.let { body ->
                    val res = VerifyEmailResponse.fromJson(
                        JsonUtil.JSON.readValue(body, object : TypeReference<Map<String, Any>>() {})
                    )

                    res.siipId?.let { siipId ->
                        if (PersonService.personState?.organisationUserId != siipId) {
                            PersonService.updateOrganisationUserId(siipId)
                        }
                    }
                }

            // The non-null assertion relies on the entry written by `create` still being in the
            // map. The `Person` returned by `addEmail` becomes the result of `verify`.
            PersonService.addEmail(tempEmailIdStorage[emailId]!!)
        }
    }
}
