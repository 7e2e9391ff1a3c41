/*
 * Chooses how EncryptionKeyHelper.computeKey shapes its derived key.
 */
package io.brarotix.packages.plugin.crypto

enum class EncryptionAlgorithm {
    TripleDes,
    Aes
}
