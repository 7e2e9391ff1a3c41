/*
 * NfcException with the fixed text "User Cancelled NFC"; it takes no arguments.
 */
package io.brarotix.packages.plugin.exceptions

internal class UserCancelledNfcException : NfcException("User Cancelled NFC")
