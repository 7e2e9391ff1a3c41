/*
 * Gets and caches an access token for the registered person through a passwordless login: fetch a
 * challenge for the person's organisation user id, sign it with PasswordlessService, and exchange
 * the signature for a token through the connector. initialize must succeed before getAccessToken
 * can be used. It checks that the plugin is initialised and that a person exists, then runs the
 * first login. getAccessToken then reuses, refreshes or re-obtains the single cached token held in
 * activeAccessToken. When a login step fails because the account or key is missing, the person is
 * logged out before the error is rethrown.
 */
package io.brarotix.packages.plugin.services.user.auth

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference

import io.brarotix.packages.plugin.connectors.keycloak.KEYCLOAK_BASE_URL
import io.brarotix.packages.plugin.connectors.keycloak.KeycloakConnector
import io.brarotix.packages.plugin.exceptions.AccountNotExistException
import io.brarotix.packages.plugin.exceptions.AuthServiceNotInitialized
import io.brarotix.packages.plugin.exceptions.GetChallengeFailedException
import io.brarotix.packages.plugin.exceptions.KeyDoesNotExistsException
import io.brarotix.packages.plugin.exceptions.KeyNotPrivateKeyException
import io.brarotix.packages.plugin.exceptions.LoginFailedException
import io.brarotix.packages.plugin.exceptions.NotRegisteredException
import io.brarotix.packages.plugin.exceptions.RefreshAccessTokenFailedException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.interceptors.AddUserAgentInterceptor
import io.brarotix.packages.plugin.models.auth.AccessToken
import io.brarotix.packages.plugin.services.InitializationService
import io.brarotix.packages.plugin.services.logging.LoggingService
import io.brarotix.packages.plugin.services.user.passwordless.PasswordlessService
import io.brarotix.packages.plugin.services.user.person.PersonService
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit

internal object AuthService {
    private var initialized = false
    /**
     * Assigned once in the init block, which runs on the first access to the object, so it needs
     * no initializer here.
     */
    private var keycloakConnector: KeycloakConnector
    private var activeAccessToken: AccessToken? = null

    init {
        // Every request to the base URL goes through this client, so every request carries the
        // user agent header added by the interceptor.
        val okHttpClient: OkHttpClient = OkHttpClient().newBuilder()
            .addInterceptor(AddUserAgentInterceptor())
            .build()
        val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(KEYCLOAK_BASE_URL)
            .build()
        keycloakConnector = retrofit.create(KeycloakConnector::class.java)
    }

    @Throws(NotRegisteredException::class, SiipPluginNotInitialized::class)
    internal suspend fun initialize() {
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }

        val person = PersonService.personState
            ?: throw NotRegisteredException()

        // The connector calls use the blocking execute(), so the whole login runs on the IO
        // dispatcher rather than the caller's thread.
        withContext(Dispatchers.IO) {
            try {
                activeAccessToken =
                    startPasswordlessAuthenticationFlow(person.organisationUserId)
            } catch (e: Exception) {
                deletePersonBasedOnException(e)
                throw e
            }
        }
        // Set only after a token was obtained, so a failed initialize leaves getAccessToken
        // throwing AuthServiceNotInitialized until initialize is called again and succeeds.
        initialized = true
    }

    @Throws(AuthServiceNotInitialized::class, NotRegisteredException::class)
    internal suspend fun getAccessToken(): AccessToken {
        if (!initialized) {
            throw AuthServiceNotInitialized()
        }

        val person = PersonService.personState
            ?: throw NotRegisteredException()

        return withContext(Dispatchers.IO) {
            try {
                // Copied into a local so the checks below all look at one snapshot and the smart
                // cast to non-null works in the refresh branch.
                val currentActiveAccessToken = activeAccessToken
                // The order matters. An expired refresh token cannot be used to refresh, so a full
                // login comes first. An expired access token with a live refresh token is
                // refreshed. A missing token triggers a login. A token with neither expired is
                // returned as it is.
                if (currentActiveAccessToken?.getRefreshTokenExpired() == true) {
                    activeAccessToken =
                        startPasswordlessAuthenticationFlow(person.organisationUserId)
                } else if (currentActiveAccessToken?.getTokenExpired() == true) {
                    try {
                        val refreshedAccessToken =
                            refreshAccessToken(currentActiveAccessToken.refreshToken)
                        // The existing token object is updated in place, so it keeps its original
                        // refresh token and refresh expiry; only the access token and its expiry
                        // change.
                        currentActiveAccessToken.token = refreshedAccessToken.token
                        currentActiveAccessToken.exp = refreshedAccessToken.exp
                    } catch (e: Exception) {
                        // Any refresh failure is logged and falls back to a full passwordless
                        // login instead of reaching the caller.
                        LoggingService.log(e)
                        activeAccessToken =
                            startPasswordlessAuthenticationFlow(person.organisationUserId)
                    }
                } else if (currentActiveAccessToken == null) {
                    activeAccessToken =
                        startPasswordlessAuthenticationFlow(person.organisationUserId)
                }

                // Not null at this point, because every branch that could leave it null assigns
                // the result of a login.
                activeAccessToken!!
            } catch (e: Exception) {
                // The rethrown exception keeps its original type, so callers see the same error
                // after any logout.
                deletePersonBasedOnException(e)
                throw e
            }
        }
    }

    private fun deletePersonBasedOnException(
        exception: Exception
    ) {
        // Only these two exceptions log the person out; other failures, such as IOException or
        // GetChallengeFailedException, leave the person stored. After a logout, later calls throw
        // NotRegisteredException.
        if (exception is AccountNotExistException || exception is KeyDoesNotExistsException) {
            PersonService.logout()
        }
    }

    @Throws(
        GetChallengeFailedException::class,
        KeyDoesNotExistsException::class,
        KeyNotPrivateKeyException::class,
        NotRegisteredException::class,
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
    )
    private fun startPasswordlessAuthenticationFlow(organisationUserId: String): AccessToken {
        LoggingService.log("Start Passwordless Authentication Flow")
        var userId = organisationUserId
        var getChallengeResponse = sendGetChallengeRequest(userId)

        // On 409 the error body names the id the server expects. That id is stored and the
        // challenge is requested again, once, with it; the login that follows also uses the new
        // id.
        if (getChallengeResponse.code() == 409) {
            val getChallengeConflictResponseString =
                getChallengeResponse.errorBody()!!.string()
            userId = handleConflictOfSiipId(getChallengeConflictResponseString)
            getChallengeResponse = sendGetChallengeRequest(userId)
        }

        // The whole response body is the challenge text that gets signed.
        val challenge = getChallengeResponse.body()!!.string()

        val signature = PasswordlessService.signMessage(challenge)

        return sendLoginRequest(userId, signature)
    }

    private fun sendLoginRequest(organisationUserId: String, signature: String): AccessToken {
        LoggingService.log("Send Login Request")
        val response = keycloakConnector.login(
            username = organisationUserId,
            signedChallenge = signature
        ).execute()
        val responseCode = response.code()
        val responseBodyAsString = response.body()?.string()
        // The error body can be read only once, so it is kept for both checks below.
        val responseFailure = response.errorBody()?.string()
        // Only a 401 whose error body contains that exact phrase is treated as a missing account,
        // which leads to a logout upstream. Any other 401 falls through to LoginFailedException.
        if (responseCode == 401) {
            if (responseFailure?.contains("Invalid user credentials") == true) {
                throw AccountNotExistException()
            }
        }

        // The exception message prefers the server's error body. For example, a 500 with no error
        // body gives "StatusCode: 500 ResponseBody: null".
        if (responseCode != 200 || responseBodyAsString == null) {
            throw LoginFailedException(
                responseFailure ?: "StatusCode: $responseCode ResponseBody: $responseBodyAsString"
            )
        }

        // The JSON is first read into a generic map, and AccessToken.fromJson builds the token
        // from that map.
        return AccessToken.fromJson(
            JsonUtil.JSON.readValue(
                responseBodyAsString,
                object : TypeReference<Map<String, Any>>() {}
            )
        )
    }

    @Throws(GetChallengeFailedException::class, IOException::class)
    private fun sendGetChallengeRequest(organisationUserId: String): Response<ResponseBody> {
        LoggingService.log("Send Get Challenge Request")
        val response = keycloakConnector.getChallenge(organisationUserId).execute()
        val responseCode = response.code()
        // A 409 is returned to the caller rather than thrown, because
        // startPasswordlessAuthenticationFlow resolves it by switching ids.
        if (responseCode != 200 && responseCode != 409) {
            val errorBodyString = response.errorBody()?.string()
            throw GetChallengeFailedException(
                errorBodyString ?: "responseCode $responseCode responseBody ${response.body()?.string()}"
            )
        }
        return response
    }

    @Throws(
        JsonProcessingException::class,
        NotRegisteredException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    private fun handleConflictOfSiipId(getChallengeConflictResponseString: String): String {
        LoggingService.log("Handle Conflict Of SiipId")
        val getChallengeConflictResponse = GetChallengeConflictResponse.fromJson(
            JsonUtil.JSON.readValue(
                getChallengeConflictResponseString,
                object : TypeReference<Map<String, Any>>() {}
            )
        )

        val siipId = getChallengeConflictResponse.siipId
        // The new id is stored through PersonService, so later logins start with it and do not hit
        // the same conflict again.
        PersonService.updateOrganisationUserId(siipId)
        return siipId
    }

    /**
     * This returns a whole new token, but getAccessToken copies only its token and exp into the
     * cached token.
     */
    private fun refreshAccessToken(refreshToken: String): AccessToken {
        LoggingService.log("Refreshing Access Token")
        val response = keycloakConnector.refreshAccessToken(
            refreshToken = refreshToken
        ).execute()
        val responseCode = response.code()
        val responseBodyString = response.body()?.string()
        // A 200 response with an empty body also fails here, so a successful refresh always has a
        // body to parse.
        if (responseCode != 200 || responseBodyString == null) {
            val errorBodyString = response.errorBody()?.string()
            throw RefreshAccessTokenFailedException(
                errorBodyString ?: "responseCode $responseCode responseBody $responseBodyString"
            )
        }

        return AccessToken.fromJson(
            JsonUtil.JSON.readValue(
                responseBodyString,
                object : TypeReference<Map<String, Any>>() {}
            )
        )
    }
}
