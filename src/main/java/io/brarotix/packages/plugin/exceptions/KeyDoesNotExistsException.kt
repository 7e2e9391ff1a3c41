/*
 * Plain exception for a key that doesn't exist; the message may be null.
 */
package io.brarotix.packages.plugin.exceptions

class KeyDoesNotExistsException(message: String?): Exception(message)
