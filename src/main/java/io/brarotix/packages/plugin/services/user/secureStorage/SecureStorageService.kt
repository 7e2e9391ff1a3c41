/*
 * Implements ISecureStorageService on Android SharedPreferences and prefixes every key with a
 * fixed string. At construction it tries to open EncryptedSharedPreferences under a master key. It
 * then moves entries from the plain preferences file of the same name, whose values are Base64
 * text encrypted with a StorageCipher. If opening the encrypted preferences fails, it falls back
 * to the plain file and encrypts each value itself. The flag set in that fallback decides, for the
 * whole life of the instance, whether write and read go through the cipher.
 */
package io.brarotix.packages.plugin.services.user.secureStorage

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import io.brarotix.packages.plugin.exceptions.SecureStorageException
import io.brarotix.packages.plugin.services.logging.LoggingService
import io.brarotix.packages.plugin.services.user.secureStorage.ciphers.RSACipher18Implementation
import io.brarotix.packages.plugin.services.user.secureStorage.ciphers.StorageCipher
import io.brarotix.packages.plugin.services.user.secureStorage.ciphers.StorageCipher18Implementation

internal class SecureStorageService(applicationContext: Context) : ISecureStorageService {
    companion object {
        /**
         * Joined to every caller key with an underscore; the migration uses it to choose which old
         * entries to move.
         */
        private const val ELEMENT_PREFERENCES_KEY_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIHNlY3VyZSBzdG9yYWdlCg"
        private const val SHARED_PREFERENCES_NAME = "FlutterSecureStorage"
    }

    /**
     * Left unset when the cipher constructor throws; any later use of the cipher then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var storageCipher: StorageCipher
    private var preferences: SharedPreferences

    /**
     * Set only in the init fallback and never reset.
     */
    private var failedToUseEncryptedSharedPreferences = false
    private val useEncryptedSharedPreferences: Boolean
        get() = !failedToUseEncryptedSharedPreferences

    init {
        val fallbackPreferences =
            applicationContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

        // The cipher is built first because the migration needs it to decrypt the old values.
        try {
            storageCipher = StorageCipher18Implementation(
                applicationContext,
                RSACipher18Implementation(applicationContext)
            )
        } catch (e: Exception) {
            LoggingService.log(e)
        }

        try {
            preferences = initializeEncryptedSharedPreferencesManager(applicationContext)
            // Failures inside the migration are caught there, so only a failure to open the
            // encrypted preferences reaches this fallback.
            checkAndMigrateToEncrypted(fallbackPreferences, preferences)
        } catch (e: Exception) {
            preferences = fallbackPreferences
            failedToUseEncryptedSharedPreferences = true
            LoggingService.log(e)
        }
    }

    override fun containsKey(key: String): Boolean {
        // Example: key "cards" becomes the prefix followed by "_cards".
        val realKey = "${ELEMENT_PREFERENCES_KEY_PREFIX}_$key"
        return preferences.contains(realKey)
    }

    override fun write(key: String, value: String) {
        val editor = preferences.edit()
        val realKey = "${ELEMENT_PREFERENCES_KEY_PREFIX}_$key"
        // Encrypted preferences encrypt the value themselves; otherwise the UTF-8 bytes are
        // encrypted with the cipher and stored as Base64.
        if (useEncryptedSharedPreferences) {
            editor.putString(realKey, value)
        } else {
            val result = storageCipher.encrypt(value.toByteArray(Charsets.UTF_8))
            editor.putString(realKey, Base64.encodeToString(result, Base64.DEFAULT))
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // read straight after sees the value.
        editor.apply()
    }

    override fun read(key: String): String {
        val realKey = "${ELEMENT_PREFERENCES_KEY_PREFIX}_$key"
        // A missing key throws SecureStorageException rather than returning null, so callers check
        // containsKey first.
        val encodedData = preferences.getString(realKey, null)
            ?: throw SecureStorageException("Key doesn't exists")
        return if (useEncryptedSharedPreferences) {
            encodedData
        } else {
            decodeRawValue(encodedData)
        }
    }

    override fun delete(key: String) {
        val realKey = "${ELEMENT_PREFERENCES_KEY_PREFIX}_$key"
        val editor = preferences.edit()
        editor.remove(realKey)
        editor.apply()
    }

    // Moves values written with the storage cipher into the encrypted preferences
    private fun checkAndMigrateToEncrypted(
        oldPreferences: SharedPreferences,
        encryptedPreferences: SharedPreferences
    ) {
        try {
            val allEntries = oldPreferences.all
            for ((key, value) in allEntries) {
                // Only prefixed string entries are moved, under the same key so read finds them,
                // and each is removed from the old file once copied. If one entry fails to
                // decrypt, the loop stops there: earlier entries stay moved and the rest stay in
                // the old file.
                if (value is String && key.contains(ELEMENT_PREFERENCES_KEY_PREFIX)) {
                    val decryptedValue = decodeRawValue(value)
                    encryptedPreferences.edit().putString(key, decryptedValue).apply()
                    oldPreferences.edit().remove(key).apply()
                }
            }
        } catch (ex: Exception) {
            LoggingService.log(ex)
        }
    }

    private fun initializeEncryptedSharedPreferencesManager(context: Context): SharedPreferences {
        // The master key uses the default alias and is an AES-256 GCM key without padding, for
        // encryption and decryption. Preference keys are encrypted with AES256-SIV, which is
        // deterministic, so a lookup by name still works. Values are encrypted with AES256-GCM.
        val masterKey = MasterKey.Builder(context).setKeyGenParameterSpec(
            KeyGenParameterSpec.Builder(
                MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setKeySize(256)
                .build()
        ).build()
        return EncryptedSharedPreferences.create(
            context,
            SHARED_PREFERENCES_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun decodeRawValue(value: String): String {
        // Reverses the fallback write: Base64 decode, decrypt with the cipher, then decode the
        // bytes as UTF-8.
        val data = Base64.decode(value, Base64.DEFAULT)
        val result = storageCipher.decrypt(data)
        return result.decodeToString()
    }
}
