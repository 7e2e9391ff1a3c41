package io.brarotix.packages.plugin.crypto.des

/**
 * Helper class containing encryption functions using the TripleDES algorithm in base
 */

internal object TripleDesUtils {

    /**
     * Takes a 24-byte DESede key, such as the one computeKey builds for TripleDes. The data must
     * be a multiple of 8 bytes.
     */
    fun encrypt(key: ByteArray, message: ByteArray, iv: ByteArray): ByteArray {
        return DesBase(DesAlgorithm.ALGORITHM_TRIPLEDES).encrypt(key, message, iv)
    }

    fun decrypt(key: ByteArray, encryptedMessage: ByteArray, iv: ByteArray): ByteArray {
        return DesBase(DesAlgorithm.ALGORITHM_TRIPLEDES).decrypt(key, encryptedMessage, iv)
    }
}
