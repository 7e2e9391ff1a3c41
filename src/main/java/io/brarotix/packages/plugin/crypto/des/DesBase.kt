/*
 * Performs single-shot DES or triple-DES CBC operations for the cipher name given at construction;
 * DesUtils and TripleDesUtils build a new instance for each call.
 */
package io.brarotix.packages.plugin.crypto.des

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class DesBase (private val algorithm: String) {
    private val keyInstanceTripleDes = "DESede"
    private val keyInstanceDes = "DES"

    fun encrypt(key: ByteArray, message: ByteArray, iv: ByteArray): ByteArray {
        return process(Cipher.ENCRYPT_MODE, algorithm, key, message, iv)
    }

    fun decrypt(key: ByteArray, encryptedMessage: ByteArray, iv: ByteArray): ByteArray {
        return process(Cipher.DECRYPT_MODE, algorithm, key, encryptedMessage, iv)
    }

    private fun process(mode: Int, algorithmName: String, key: ByteArray, data: ByteArray, iv: ByteArray): ByteArray {
        // Only an exact match with ALGORITHM_TRIPLEDES gets the DESede key type; any other name
        // uses DES.
        val secretKey = SecretKeySpec(key, if (algorithmName == DesAlgorithm.ALGORITHM_TRIPLEDES)
                keyInstanceTripleDes else keyInstanceDes)
        val initVector = IvParameterSpec(iv)
        // NoPadding requires data in multiples of 8 bytes and an 8-byte IV.
        val cipher = Cipher.getInstance(algorithmName)
        cipher.init(mode, secretKey, initVector)
        return cipher.doFinal(data)
    }
}
