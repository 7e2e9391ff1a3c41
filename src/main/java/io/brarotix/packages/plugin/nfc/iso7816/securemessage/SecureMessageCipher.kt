/*
 * Base for block ciphers used in secure messaging, holding the block size together with separate
 * encryption and MAC keys. Subclasses supply encrypt and decrypt with a caller-given IV, plus a
 * MAC function. Identity is by value: the block size and key bytes are compared by content, so
 * ciphers with equal keys are equal.
 */
package io.brarotix.packages.plugin.nfc.iso7816.securemessage

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

abstract internal class SecureMessageCipher(
        val blockSize: Int,
        val kEnc: ByteArray,
        val kMac: ByteArray
) {
    @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
    )
    internal abstract fun decrypt(data: ByteArray, iv: ByteArray): ByteArray

    @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
    )
    internal abstract fun encrypt(data: ByteArray, iv: ByteArray): ByteArray

    /**
     * padded defaults to true, so callers get the padded variant unless they pass false.
     */
    internal abstract fun mac(data: ByteArray, padded: Boolean = true): ByteArray

    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            // Any SecureMessageCipher subclass passes this check, so two different subclasses with
            // the same block size and keys compare equal.
            other !is SecureMessageCipher -> return false
            blockSize != other.blockSize -> return false
            !kEnc.contentEquals(other.kEnc) -> return false
            !kMac.contentEquals(other.kMac) -> return false
            else -> return true
        }
    }

    override fun hashCode(): Int {
        // Combines the same three fields that equals checks, using content hashes for the keys, so
        // equal ciphers always hash alike.
        var result = blockSize
        result = 31 * result + kEnc.contentHashCode()
        result = 31 * result + kMac.contentHashCode()
        return result
    }
}
