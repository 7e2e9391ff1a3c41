/*
 * Carries secure-storage failures straight on Exception, with the caller's text.
 */
package io.brarotix.packages.plugin.exceptions

internal class SecureStorageException(message: String) : Exception(message)
