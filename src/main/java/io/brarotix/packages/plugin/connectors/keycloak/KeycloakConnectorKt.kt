@file:JvmName("KeycloakConnectorKt")

package io.brarotix.packages.plugin.connectors.keycloak

import io.brarotix.packages.plugin.services.InitializationService

/**
 * A getter, not a stored value, so the host follows the debug flag at each read rather than once
 * at load time.
 */
internal val KEYCLOAK_BASE_URL: String
    get() = System.getProperty("siip.server.url")?.let { "$it/keycloak/" } ?: if (InitializationService.isDebugMode) {
        "https://keycloak.staging.example/"
    } else {
        "https://keycloak.example/"
    }
