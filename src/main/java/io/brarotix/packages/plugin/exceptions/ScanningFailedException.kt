/*
 * Reports a failed scan; any NfcException handler also receives it.
 */
package io.brarotix.packages.plugin.exceptions

internal class ScanningFailedException(message: String) : NfcException(message)
