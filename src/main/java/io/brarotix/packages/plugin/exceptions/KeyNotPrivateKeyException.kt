/*
 * Plain exception for a key that isn't a private key; the message may be null.
 */
package io.brarotix.packages.plugin.exceptions

class KeyNotPrivateKeyException(message: String?): Exception(message)
