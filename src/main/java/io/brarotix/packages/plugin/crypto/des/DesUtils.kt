package io.brarotix.packages.plugin.crypto.des

/**
 * Helper class containing encryption functions using the DES algorithm in base
 */

internal object DesUtils {

    /**
     * Builds a new DesBase for each call. Single DES needs an 8-byte key and an 8-byte iv.
     */
    fun encrypt(key: ByteArray, message: ByteArray, iv: ByteArray): ByteArray {
        return DesBase(DesAlgorithm.ALGORITHM_DES).encrypt(key, message, iv)
    }

    fun decrypt(key: ByteArray, encryptedMessage: ByteArray, iv: ByteArray): ByteArray {
        return DesBase(DesAlgorithm.ALGORITHM_DES).decrypt(key, encryptedMessage, iv)
    }
}
