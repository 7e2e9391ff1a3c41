@file:JvmName("UserConnectorKt")

package io.brarotix.packages.plugin.connectors.user

import io.brarotix.packages.plugin.services.InitializationService

/**
 * Gets the User API URL depending on the app state(debug or release)
 *
 * @return the user URL
 */

internal val USER_BASE_URL: String
    get() = System.getProperty("siip.server.url")?.let { "$it/user/api/" } ?: if (InitializationService.isDebugMode) "https://user.staging.provider.example/api/" else "https://user.provider.example/api/"
