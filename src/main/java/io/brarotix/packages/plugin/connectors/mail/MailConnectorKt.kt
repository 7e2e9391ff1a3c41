@file:JvmName("MailConnectorKt")

package io.brarotix.packages.plugin.connectors.mail

import io.brarotix.packages.plugin.services.InitializationService

/**
 * Recomputed on every read so a change in debug mode takes effect; the trailing "api/" keeps
 * relative paths like "v1/mails" under it.
 */
internal val MAIL_BASE_URL: String
    get() = System.getProperty("siip.server.url")?.let { "$it/mail/api/" } ?: if (InitializationService.isDebugMode) {
        "https://mail.staging.example/api/"
    } else {
        "https://mail.example/api/"
    }
