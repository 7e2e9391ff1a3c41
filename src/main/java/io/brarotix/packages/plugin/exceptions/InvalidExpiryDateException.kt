/*
 * MRZ parser failure for the expiry date; it carries no message.
 */
package io.brarotix.packages.plugin.exceptions

class InvalidExpiryDateException : MrzParserException()
