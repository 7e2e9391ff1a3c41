@file:JvmName("TicketingConnectorKt")

package io.brarotix.packages.plugin.connectors.ticketing

import io.brarotix.packages.plugin.services.InitializationService

/**
 * Gets the Ticketing API URL depending on the app state(debug or release)

 * @return the ticketing URL
 */

internal val TICKETING_BASE_URL: String
    get() = System.getProperty("siip.server.url")?.let { "$it/ticketing/api/" } ?: if (InitializationService.isDebugMode) "https://ticketing.staging.provider.example/api/" else "https://ticketing.provider.example/api/"
