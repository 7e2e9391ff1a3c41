package io.brarotix.packages.plugin.services.user.secureStorage.ciphers

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import javax.crypto.Cipher

/**
 * Wraps and unwraps keys with an RSA key pair kept in the Android keystore; the pair is made on
 * first use and then reused under one alias per app.
 */
internal class RSACipher18Implementation(context: Context) {
    companion object {
        private const val KEYSTORE_PROVIDER_ANDROID = "AndroidKeyStore"
        /**
         * This must match the block mode and padding in the key spec, or the keystore refuses the
         * key for this cipher.
         */
        private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"
    }

    /**
     * The alias is per package, so each app has its own key pair; changing the suffix leaves keys
     * wrapped under the old alias unreadable.
     */
    private val keyAlias: String = context.packageName + ".SecureStorageRSAKey"

    init {
        // This runs at construction, so wrap and unwrap can rely on the alias existing.
        createKeysIfMissing()
    }

    /**
     * Encrypts the key's encoded form with the public key.
     */
    fun wrap(key: Key): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.WRAP_MODE, loadEntry().certificate.publicKey)
        return cipher.wrap(key)
    }

    /**
     * Decrypts wrapped bytes with the private key into a secret key of the given algorithm.
     */
    fun unwrap(wrappedKey: ByteArray, algorithm: String): Key {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.UNWRAP_MODE, loadEntry().privateKey)
        return cipher.unwrap(wrappedKey, algorithm, Cipher.SECRET_KEY)
    }

    private fun loadKeyStore(): KeyStore =
        KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID).apply { load(null) }

    // Throws ClassCastException if the alias holds anything other than a private key entry.
    private fun loadEntry(): KeyStore.PrivateKeyEntry =
        loadKeyStore().getEntry(keyAlias, null) as KeyStore.PrivateKeyEntry

    private fun createKeysIfMissing() {
        // An existing pair is kept, so keys wrapped earlier stay readable.
        if (loadKeyStore().containsAlias(keyAlias)) return
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .setKeySize(2048)
            .build()
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER_ANDROID)
        generator.initialize(spec)
        generator.generateKeyPair()
    }
}
