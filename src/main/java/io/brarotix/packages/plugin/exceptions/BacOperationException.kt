/*
 * NFC failure for a BAC operation, carrying the message the caller supplies.
 */
package io.brarotix.packages.plugin.exceptions

class BacOperationException(message: String) : NfcException(message)
