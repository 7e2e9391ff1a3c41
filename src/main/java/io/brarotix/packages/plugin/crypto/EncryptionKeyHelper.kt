/*
 * Derives a symmetric key by hashing a seed joined with an IV, then shaping the digest for triple
 * DES or AES.
 */
package io.brarotix.packages.plugin.crypto

import io.brarotix.packages.plugin.extensions.ByteUtils.adjustParityBits
import java.security.MessageDigest

/**
 * Helper class to compute encryption keys
 */

internal object EncryptionKeyHelper {

    fun computeKey(kSeed: ByteArray, iv: ByteArray, encryptionAlgorithm: EncryptionAlgorithm , keyLength: Int): ByteArray {
        var key = byteArrayOf()
        val seed = kSeed + iv
        // A keyLength of 128 selects SHA-1 (20 bytes); any other value selects SHA-256 (32 bytes).
        val hashedKey = getHashBasedOnKeyLength(keyLength).digest(seed)
        when (encryptionAlgorithm) {
            EncryptionAlgorithm.TripleDes -> {
                val k1 = hashedKey.take(8).toByteArray().adjustParityBits()
                val k2 = hashedKey.drop(8).take(8).toByteArray().adjustParityBits()
                // Bytes 0-7 form k1 and bytes 8-15 form k2; k1+k2+k1 gives a 24-byte key.
                key = k1 + k2 + k1
            }
            EncryptionAlgorithm.Aes -> {
                // For example, 192 takes 24 of SHA-256's 32 bytes, and unlisted lengths such as
                // 100 still yield 32 bytes.
                key = when (keyLength) {
                    128 -> {
                        hashedKey.take(16).toByteArray()
                    }
                    192 -> {
                        hashedKey.take(24).toByteArray()
                    }
                    else -> {
                        hashedKey.take(32).toByteArray()
                    }
                }
            }
        }
        return key
    }

    private fun getHashBasedOnKeyLength(keyLength: Int): MessageDigest = if (keyLength == 128) {
        MessageDigest.getInstance("SHA-1")
    } else {
        MessageDigest.getInstance("SHA-256")
    }
}
