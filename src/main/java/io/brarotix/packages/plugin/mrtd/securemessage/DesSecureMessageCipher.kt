/*
 * Supplies Triple-DES encryption, decryption and MAC for secure messaging with 8-byte blocks;
 * unlike the AES variant, the counter argument is ignored and every call uses a zero IV.
 */
package io.brarotix.packages.plugin.mrtd.securemessage

import io.brarotix.packages.plugin.crypto.des.TripleDesUtils
import io.brarotix.packages.plugin.crypto.mac.MacUtils
import io.brarotix.packages.plugin.extensions.ByteUtils.adjustPadding
import io.brarotix.packages.plugin.nfc.iso7816.securemessage.SecureMessageCipher

internal class DesSecureMessageCipher(kEnc: ByteArray, kMac: ByteArray) :
    SecureMessageCipher(8, kEnc, kMac) {

    override fun encrypt(data: ByteArray, ssc: ByteArray): ByteArray {
        return TripleDesUtils.encrypt(kEnc, data, ByteArray(blockSize))
    }

    override fun decrypt(encryptedData: ByteArray, ssc: ByteArray): ByteArray {
        return TripleDesUtils.decrypt(kEnc, encryptedData, ByteArray(blockSize))
    }

    override fun mac(data: ByteArray, withPadding: Boolean): ByteArray {
        // When withPadding is false, the bytes reach the MAC exactly as given.
        val dataPadded = if (withPadding) data.adjustPadding(blockSize) else data
        // The desMac result is returned whole, not cut to 8 bytes as in the AES cipher.
        return MacUtils.desMac(kMac, dataPadded)
    }
}
