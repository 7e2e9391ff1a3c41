package io.brarotix.packages.plugin.connectors.user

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
    fun deleteAppUser(@Path("appId") uuid: String): Call<ResponseBody>

}
