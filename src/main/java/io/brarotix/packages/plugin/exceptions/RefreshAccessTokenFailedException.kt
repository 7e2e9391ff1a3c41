/*
 * Reports a failed access-token refresh; AuthException handlers also catch it.
 */
package io.brarotix.packages.plugin.exceptions

internal class RefreshAccessTokenFailedException(message: String) : AuthException(message)
