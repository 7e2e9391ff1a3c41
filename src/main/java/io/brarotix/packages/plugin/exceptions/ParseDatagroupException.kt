/*
 * NFC failure for parsing a data group, carrying the message the caller supplies.
 */
package io.brarotix.packages.plugin.exceptions

class ParseDatagroupException(message: String) : NfcException(message)
