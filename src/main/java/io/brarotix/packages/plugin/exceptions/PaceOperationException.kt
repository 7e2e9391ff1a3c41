/*
 * NFC failure for a PACE operation, carrying the message the caller supplies.
 */
package io.brarotix.packages.plugin.exceptions

class PaceOperationException(message: String) : NfcException(message)
