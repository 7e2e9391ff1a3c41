/*
 * Sets up the plugin's services in a fixed order and returns whatever PersonService.initialize
 * yields, which may be null. The debug flag and the initialized marker sit on a singleton object,
 * so every caller in the process shares them.
 */
package io.brarotix.packages.plugin.services

import android.content.Context
import android.util.Log
import io.brarotix.packages.plugin.models.person.Person
import io.brarotix.packages.plugin.services.user.appBundleId.AppBundleIdService
import io.brarotix.packages.plugin.services.user.passwordless.PasswordlessService
import io.brarotix.packages.plugin.services.user.person.PersonService
import io.brarotix.packages.plugin.services.user.reonboard.ReonboardService
import io.brarotix.packages.plugin.services.user.secureStorage.PersonSecureStorageService
import io.brarotix.packages.plugin.services.user.secureStorage.SecureStorageService

object InitializationService {
    internal var initialized: Boolean = false
    /**
     * Stays true until initialize overwrites it with the caller's value.
     */
    internal var isDebugMode: Boolean = true

    fun initialize(context: Context, isDebugMode: Boolean): Person? {
        Log.i("SiipPlugin", "Running SiipPlugin in ${if (isDebugMode) "Debug Mode" else "Release Mode"}")
        this.isDebugMode = isDebugMode

        AppBundleIdService.initialize(context)
        PasswordlessService.initialize(context)
        // One storage wrapper is handed to both PersonService and ReonboardService, so both go
        // through the same instance.
        val secureStorageService = PersonSecureStorageService(SecureStorageService(context))
        val person = PersonService.initialize(secureStorageService)
        ReonboardService.initialize(secureStorageService)

        // Set only after every service call has returned; if one of them throws, initialized keeps
        // its previous value.
        initialized = true
        return person
    }
}
