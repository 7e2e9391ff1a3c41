package io.brarotix.packages.plugin.interceptors

import android.os.Build
import io.brarotix.packages.plugin.services.user.appBundleId.AppBundleIdService
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Sets the User-Agent of every request to "<bundle id>/<app version> (Android <release>; <model>)".
 * The value is read per request from AppBundleIdService, so its initialize must have run first.
 */
internal class AddUserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val userAgent = "${AppBundleIdService.appBundleId}/${AppBundleIdService.appVersion} " +
            "(Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
        // header replaces any User-Agent already on the request, such as OkHttp's default, instead
        // of adding a second one.
        val request: Request = chain.request().newBuilder()
            .header("User-Agent", userAgent)
            .build()
        return chain.proceed(request)
    }
}
