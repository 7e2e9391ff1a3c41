/*
 * Person failure for deleting an account, carrying the message the caller supplies.
 */
package io.brarotix.packages.plugin.exceptions

class DeleteAccountException(message: String) : PersonException(message)
