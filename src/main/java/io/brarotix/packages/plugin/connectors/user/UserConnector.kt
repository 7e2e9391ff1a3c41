package io.brarotix.packages.plugin.connectors.user

import io.brarotix.packages.plugin.services.InitializationService
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Path

/**
 * Connector for the user API
 */
interface UserConnector {

/**----------------------------------------------------------------------------------*
 * Delete user backend endpoint interface methods
 *----------------------------------------------------------------------------------*/


    @DELETE("v1/app-users/{appId}")
    fun deleteAppUser(@Path("appId") appId: String): Call<ResponseBody>

}

/**
 * Gets the User API URL depending on the app state(debug or release)
 *
 * @return the user URL
 */

internal val USER_BASE_URL: String
    get() = System.getProperty("siip.server.url")?.let { "$it/user/api/" } ?: if (InitializationService.isDebugMode) "https://user.staging.provider.example/api/" else "https://user.provider.example/api/"
