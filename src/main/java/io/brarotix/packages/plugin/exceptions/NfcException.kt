/*
 * Open base for NFC failures that can be thrown directly or subclassed.
 */
package io.brarotix.packages.plugin.exceptions

open class NfcException(message: String) : Exception(message)
