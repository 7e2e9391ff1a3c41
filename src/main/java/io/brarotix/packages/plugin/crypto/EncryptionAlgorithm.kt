package io.brarotix.packages.plugin.crypto

internal enum class EncryptionAlgorithm {
    TripleDes,
    Aes
}
