/*
 * Deletes the current app user on the backend by sending a request keyed by the app bundle id,
 * using a Retrofit client that adds the user-agent and auth interceptors to every call. The delete
 * call runs the blocking request on the IO dispatcher and returns normally on HTTP 200, or throws
 * DeleteAccountException carrying the error text otherwise.
 */
package io.brarotix.packages.plugin.services.user.delete

import io.brarotix.packages.plugin.connectors.user.UserConnector
import io.brarotix.packages.plugin.connectors.user.USER_BASE_URL
import io.brarotix.packages.plugin.exceptions.DeleteAccountException
import io.brarotix.packages.plugin.interceptors.AddUserAgentInterceptor
import io.brarotix.packages.plugin.interceptors.AuthInterceptor
import io.brarotix.packages.plugin.services.logging.LoggingService
import io.brarotix.packages.plugin.services.user.appBundleId.AppBundleIdService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal object DeleteAccountService {
    /**
     * Built once, on first use of the object; OkHttp runs the interceptors in the order they are
     * added.
     */
    private val userConnector: UserConnector = Retrofit
        .Builder()
        .client(
            OkHttpClient().newBuilder()
                .addInterceptor(AddUserAgentInterceptor())
                .addInterceptor(AuthInterceptor())
                .build()
        )
        .baseUrl(USER_BASE_URL)
        .build()
        .create(UserConnector::class.java)

    internal suspend fun delete() {
        return withContext(Dispatchers.IO) {
            suspendCoroutine { continuation ->
                LoggingService.log("Delete User")

                val appBundleId = AppBundleIdService.appBundleId
                // Because execute() blocks the calling thread, the block runs under
                // Dispatchers.IO.
                val deleteResponse = userConnector.deleteAppUser(appBundleId).execute()

                if (deleteResponse.code() != 200) {
                    // A non-200 success such as 204 has no error body, so the message falls back
                    // to the status code and body text.
                    val errorBody = deleteResponse.errorBody()?.string() ?: "responseCode ${deleteResponse.code()} responseBody ${deleteResponse.body()?.string()}"
                    continuation.resumeWithException(DeleteAccountException(errorBody))
                    return@suspendCoroutine
                }

                continuation.resume(Unit)
            }
        }
    }
}
