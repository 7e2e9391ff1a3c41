/*
 * Declares four multipart POST calls to document endpoints. Each call is parameterized by a
 * document type path segment and returns the raw response body for the caller to parse.
 */
package io.brarotix.packages.plugin.connectors.onboarding

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

internal interface IOnboardingConnector {
    /**
     * This is the only path under v1/users; the other three calls are under v1/document.
     */
    @POST("v1/users/document/{documentTypePath}/re-onboarding")
    fun reonboard(
        @Path("documentTypePath") documentTypePath: String,
        @Body multipart: MultipartBody
    ): Call<ResponseBody>

    @POST("v1/document/{documentTypePath}/onboarding")
    fun onboard(
        @Path("documentTypePath") documentTypePath: String,
        @Body multipart: MultipartBody
    ): Call<ResponseBody>

    @POST("v1/document/{documentTypePath}")
    fun addDocument(
        @Path("documentTypePath") documentTypePath: String,
        @Body multipart: MultipartBody
    ): Call<ResponseBody>

    @POST("v1/document/{documentTypePath}/validity")
    fun verifyDocument(
        @Path("documentTypePath") documentTypePath: String,
        @Body multipart: MultipartBody
    ): Call<ResponseBody>
}
