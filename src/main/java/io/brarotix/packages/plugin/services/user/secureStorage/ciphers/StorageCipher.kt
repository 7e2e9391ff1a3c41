package io.brarotix.packages.plugin.services.user.secureStorage.ciphers

/**
 * Symmetric cipher for values kept in plain shared preferences; decrypt reverses encrypt.
 */
internal interface StorageCipher {
    fun encrypt(input: ByteArray): ByteArray

    /**
     * The input must be the output of encrypt with the same key.
     */
    fun decrypt(input: ByteArray): ByteArray
}
