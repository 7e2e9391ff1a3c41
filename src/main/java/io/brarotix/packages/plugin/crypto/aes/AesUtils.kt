/*
 * Runs single-shot AES-CBC encryption or decryption through process, which builds a fresh Cipher
 * for each call.
 */
package io.brarotix.packages.plugin.crypto.aes

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Helper class containing encryption functions using the AES algorithm in base
 */

internal object AesUtils {
    private const val KEY_INSTANCE_AES = "AES"
    /**
     * With NoPadding, data must be a multiple of 16 bytes or doFinal throws; the IV must be 16
     * bytes.
     */
    private const val ALGORITHM_AES = "AES/CBC/NoPadding"

     fun encrypt(key: ByteArray, message: ByteArray, iv: ByteArray): ByteArray {
        return process(Cipher.ENCRYPT_MODE, key, message, iv)
    }

    fun decrypt(key: ByteArray, encryptedMessage: ByteArray, iv: ByteArray): ByteArray {
        return process(Cipher.DECRYPT_MODE, key, encryptedMessage, iv)
    }

    private fun process(mode: Int, key: ByteArray, data: ByteArray, iv: ByteArray): ByteArray {
        // init rejects keys that are not 16, 24 or 32 bytes long.
        val secretKey = SecretKeySpec(key, KEY_INSTANCE_AES)
        val initVector = IvParameterSpec(iv)
        val cipher = Cipher.getInstance(ALGORITHM_AES)
        cipher.init(mode, secretKey, initVector)
        return cipher.doFinal(data)
    }
}
