/*
 * Adds a bearer access token to each outgoing OkHttp request before it continues down the chain.
 */
package io.brarotix.packages.plugin.interceptors

import io.brarotix.packages.plugin.services.user.auth.AuthService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // intercept is synchronous, so runBlocking holds the calling thread until the suspending
        // token lookup returns.
        return runBlocking(Dispatchers.IO) {
            val token = AuthService.getAccessToken()
            val request: Request = chain.request().newBuilder()
                .header("Authorization", "Bearer ${token.token}")
                .build()
            // The response from proceed becomes the value of runBlocking and is returned to
            // OkHttp.
            chain.proceed(request)
        }
    }
}
