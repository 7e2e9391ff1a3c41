/*
 * Keeps one 256-bit EC signing key pair in the Android Keystore and returns public keys and
 * signatures as Base64 without line wraps. initialize must run before anything else: it builds the
 * alias tag from AppBundleIdService.appBundleId and records whether StrongBox exists, and every
 * keystore call reads tag. generateKeyPair creates the key, getKeyPair and signMessage read it
 * through loadKeyPair, and deleteKeyPair removes it. verifyMessage never touches the keystore and
 * checks a signature against any public key passed in.
 */
package io.brarotix.packages.plugin.services.user.passwordless

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64

import io.brarotix.packages.plugin.exceptions.KeyDoesNotExistsException
import io.brarotix.packages.plugin.exceptions.KeyNotPrivateKeyException
import io.brarotix.packages.plugin.services.user.appBundleId.AppBundleIdService

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

internal object PasswordlessService {

    /**
     * Reading this before initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var tag: String
    private var strongBox = false
    /**
     * Both signing and verifying use this, and it has to match the SHA-256 digest the key spec
     * allows.
     */
    private const val algorithm = "SHA256withECDSA"
    private const val keyStoreName = "AndroidKeyStore"

    internal fun initialize(context: Context) {
        tag = AppBundleIdService.appBundleId + ".authkey"
        strongBox = hasStrongBox(context)
    }

    private fun hasStrongBox(context: Context): Boolean {
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        } else {
            false
        }
    }

    /**
     * The Base64 is the key's X.509 encoding, which is the form verifyMessage decodes.
     */
    internal fun generateKeyPair(): String {
        val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, keyStoreName)
        val publicKey: PublicKey = try {
            initializeKeyPair(keyPairGenerator, strongBox)
        } catch (e:Exception) {
            // Below API 28 the StrongBoxUnavailableException class does not exist, so the error is
            // rethrown before the type check can refer to it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) throw e
            // Retry without StrongBox when the hardware keystore is unavailable
            if (e is StrongBoxUnavailableException) {
                // The same generator is reused, and this second initialize call replaces the
                // parameters that failed.
                initializeKeyPair(keyPairGenerator, false)
            } else throw e
        }
        return Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
    }

    private fun initializeKeyPair(generator: KeyPairGenerator, strongBoxBacked: Boolean) : PublicKey {
        // With no user authentication required, signing works without an unlock or biometric
        // prompt.
        val parameters = KeyGenParameterSpec.Builder(tag, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            .run {
                setDigests(KeyProperties.DIGEST_SHA256)
                setKeySize(256)
                setUserAuthenticationRequired(false)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setUnlockedDeviceRequired(false)
                    setIsStrongBoxBacked(strongBoxBacked)
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setInvalidatedByBiometricEnrollment(false)
                }
                build()
            }
        generator.initialize(parameters)
        return generator.generateKeyPair().public
    }

    /**
     * Returns null only when no entry exists. An entry that is not a private key still throws
     * KeyNotPrivateKeyException.
     */
    internal fun getKeyPair(): String? {
        val keyPair = try {
            loadKeyPair()
        } catch (e:KeyDoesNotExistsException) {
            return null
        }
        return Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
    }

    internal fun signMessage(message: String): String {
        val keyPair = loadKeyPair()

        // encodeToByteArray produces UTF-8, and verifyMessage encodes the message the same way so
        // that the bytes match.
        val messageBytes = message.encodeToByteArray()
        val signature = Signature.getInstance(algorithm)
        signature.initSign(keyPair.private)
        signature.update(messageBytes)
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    internal fun deleteKeyPair() {
        // A failed load is outside the try block and still propagates. Only a failed delete is
        // swallowed.
        val ks = KeyStore.getInstance(keyStoreName)
        ks.load(null)
        try {
            ks.deleteEntry(tag)
        } catch (e:KeyStoreException) {
            // ignored
        }
    }

    /**
     * Returns false when the signature does not match. Malformed Base64 or an invalid key spec
     * throws instead of returning false.
     */
    internal fun verifyMessage(publicKeyString: String, signatureString: String, message: String) : Boolean {
        val messageBytes = message.encodeToByteArray()
        val signatureBytes = Base64.decode(signatureString, Base64.NO_WRAP)
        val encodedKey = Base64.decode(publicKeyString, Base64.NO_WRAP)

        val x509Key = X509EncodedKeySpec(encodedKey)
        val keyFactory = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC)
        val generatedKey = keyFactory.generatePublic(x509Key)
        val sig = Signature.getInstance(algorithm)
        sig.initVerify(generatedKey)
        sig.update(messageBytes)
        return sig.verify(signatureBytes)
    }

    private fun loadKeyPair(): KeyPair {
        val keyStore = KeyStore.getInstance(keyStoreName)
        keyStore.load(null)
        // The null protection parameter is passed because this entry is not password-protected.
        val entry = keyStore.getEntry(tag, null)
        if (entry != null) {
            if (entry is KeyStore.PrivateKeyEntry) {
                // The public key comes from the certificate stored with the entry.
                return KeyPair(entry.certificate.publicKey, entry.privateKey)
            } else throw KeyNotPrivateKeyException("Key isn't private key")
        }
        throw KeyDoesNotExistsException("Key doesn't exists")
    }
}
