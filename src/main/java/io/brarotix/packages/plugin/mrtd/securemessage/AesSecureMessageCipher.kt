/*
 * Supplies AES encryption, decryption and MAC for secure messaging with 16-byte blocks, using kEnc
 * for data and kMac for checksums; MrtdSecureMessage passes the current counter bytes into each
 * call.
 */
package io.brarotix.packages.plugin.mrtd.securemessage

import io.brarotix.packages.plugin.crypto.aes.AesUtils
import io.brarotix.packages.plugin.crypto.mac.MacUtils
import io.brarotix.packages.plugin.extensions.ByteUtils.adjustPadding
import io.brarotix.packages.plugin.nfc.iso7816.securemessage.SecureMessageCipher

internal class AesSecureMessageCipher(kEnc: ByteArray, kMac: ByteArray) :
    SecureMessageCipher(16, kEnc, kMac) {

    override fun encrypt(data: ByteArray, ssc: ByteArray): ByteArray {
        // The IV is the counter encrypted under kEnc with a zero IV, so encryption and decryption
        // need the same counter value.
        val iv = AesUtils.encrypt(kEnc, ssc, ByteArray(blockSize))
        return AesUtils.encrypt(kEnc, data, iv)
    }

    override fun decrypt(encryptedData: ByteArray, ssc: ByteArray): ByteArray {
        val iv = AesUtils.encrypt(kEnc, ssc, ByteArray(blockSize))
        return AesUtils.decrypt(kEnc, encryptedData, iv)
    }

    override fun mac(data: ByteArray, withPadding: Boolean): ByteArray {
        val dataPadded = if (withPadding) data.adjustPadding(blockSize) else data
        // Only the first 8 bytes of the AES MAC are kept.
        return MacUtils.aesMac(kMac, dataPadded).take(8).toByteArray()
    }
}
