package io.brarotix.packages.plugin.services.user.secureStorage.ciphers

import android.content.Context
import android.util.Base64
import java.security.Key
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec

/**
 * AES-CBC cipher whose key is kept, wrapped by the RSA cipher, in its own shared preferences file;
 * the key is made and stored on first use. Each output is a random IV followed by the ciphertext.
 */
internal class StorageCipher18Implementation(
    context: Context,
    rsaCipher: RSACipher18Implementation
) : StorageCipher {
    companion object {
        private const val IV_SIZE = 16
        private const val KEY_ALGORITHM = "AES"
        private const val KEY_SIZE = 256
        // PKCS5Padding is the JCA name of the PKCS#7 padding used for 16-byte blocks.
        private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
        private const val KEY_PREFERENCES_NAME = "SecureStorageCipherKey"
        private const val WRAPPED_AES_KEY = "wrappedAesKey"
    }

    private val secretKey: Key
    private val secureRandom = SecureRandom()

    init {
        val preferences = context.getSharedPreferences(KEY_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val storedKey = preferences.getString(WRAPPED_AES_KEY, null)
        // A stored key is always unwrapped and reused, so values encrypted earlier stay readable.
        secretKey = if (storedKey != null) {
            rsaCipher.unwrap(Base64.decode(storedKey, Base64.DEFAULT), KEY_ALGORITHM)
        } else {
            val newKey = KeyGenerator.getInstance(KEY_ALGORITHM).apply { init(KEY_SIZE) }.generateKey()
            // commit, not apply: the key must be stored before anything is encrypted with it.
            preferences.edit()
                .putString(WRAPPED_AES_KEY, Base64.encodeToString(rsaCipher.wrap(newKey), Base64.DEFAULT))
                .commit()
            newKey
        }
    }

    override fun encrypt(input: ByteArray): ByteArray {
        // A fresh random IV on every call makes equal inputs encrypt to different outputs.
        val iv = ByteArray(IV_SIZE).also { secureRandom.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(iv))
        // Output length is 16 plus the input padded up to a multiple of 16; e.g. 20 bytes in gives
        // 16 + 32 = 48 bytes out.
        return iv + cipher.doFinal(input)
    }

    override fun decrypt(input: ByteArray): ByteArray {
        // Input shorter than IV_SIZE makes copyOfRange throw; the first 16 bytes must be the IV
        // that encrypt put in front.
        val iv = input.copyOfRange(0, IV_SIZE)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))
        return cipher.doFinal(input, IV_SIZE, input.size - IV_SIZE)
    }
}
