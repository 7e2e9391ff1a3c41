/*
 * Carries secure-message failures straight on Exception, with the caller's text.
 */
package io.brarotix.packages.plugin.exceptions

internal class SecureMessageException(message: String) : Exception(message)
