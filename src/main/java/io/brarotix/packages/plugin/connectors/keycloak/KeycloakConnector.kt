/*
 * Declares Retrofit calls to a Keycloak realm's OpenID Connect token endpoint and to a per-user
 * challenge endpoint, along with the base URL they resolve against. login sends a username with a
 * signed challenge field, and refreshAccessToken exchanges a refresh token; every call returns the
 * raw response body for the caller to parse.
 */
package io.brarotix.packages.plugin.connectors.keycloak

import io.brarotix.packages.plugin.services.InitializationService
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

internal interface KeycloakConnector {
    //--------------------------POST REQUESTS-----------------------------
    @FormUrlEncoded
    @POST("realms/example/protocol/openid-connect/token")
    fun login(
        @Field("grant_type") grantType: String = "password",
        @Field("client_id") clientId: String = "apps",
        @Field("username") username: String,
        @Field("signed_challenge") signedChallenge: String
    ): Call<ResponseBody>

    /**
     * Both token calls post form fields to the same endpoint. The grant_type default selects
     * password login or refresh, and client_id shares one default.
     */
    @FormUrlEncoded
    @POST("realms/example/protocol/openid-connect/token")
    fun refreshAccessToken(
        @Field("grant_type") grantType: String = "refresh_token",
        @Field("client_id") clientId: String = "apps",
        @Field("refresh_token") refreshToken: String
    ): Call<ResponseBody>

    //--------------------------GET REQUESTS-----------------------------
    @GET("realms/example/challenge/{organizationUserId}")
    fun getChallenge(
        @Path("organizationUserId") organizationUserId: String
    ): Call<ResponseBody>
}

internal val KEYCLOAK_BASE_URL: String
    get() = System.getProperty("siip.server.url")?.let { "$it/keycloak/" } ?: if (InitializationService.isDebugMode) {
        "https://keycloak.staging.example/"
    } else {
        "https://keycloak.example/"
    }
