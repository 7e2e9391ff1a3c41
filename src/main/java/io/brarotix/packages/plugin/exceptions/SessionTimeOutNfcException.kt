/*
 * NfcException with the fixed text "Polling tag timeout"; it takes no arguments.
 */
package io.brarotix.packages.plugin.exceptions

internal class SessionTimeOutNfcException : NfcException("Polling tag timeout")
