/*
 * Computes message authentication codes over byte arrays in two ways. One is a DES chain built
 * from two 8-byte key halves, with encryption and decryption through DesUtils. The other is an AES
 * CMAC from Bouncy Castle.
 */
package io.brarotix.packages.plugin.crypto.mac

import io.brarotix.packages.plugin.crypto.des.DesUtils
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.params.KeyParameter

object MacUtils {
    private const val blockSize = 8

    /**
     * DES MAC over [data] using the two halves of [key]: E(Ka, D(Kb, last block of E(Ka, data)))
     */
    internal fun desMac(key: ByteArray, data: ByteArray): ByteArray {
        // The key must hold at least 16 bytes, or sliceArray throws. Only bytes 0–7 (Ka) and 8–15
        // (Kb) are used.
        val keyA = key.sliceArray(0..blockSize - 1)
        val keyB = key.sliceArray(blockSize..blockSize * 2 - 1)
        val initialVector = ByteArray(blockSize)
        // A zero IV is used for all three DES steps. Only the last 8-byte block of this encryption
        // goes on to the next step.
        val e = DesUtils.encrypt(keyA, data, initialVector)
        // D(Kb,last 8 bytes of E(Ka,data))
        val d = DesUtils.decrypt(keyB, e.sliceArray(e.size - blockSize until e.size), initialVector)
        return DesUtils.encrypt(keyA, d, initialVector)
    }

    internal fun aesMac(key: ByteArray, data: ByteArray): ByteArray {
        // The second argument is the MAC size in bits, so macSize is 16 bytes. AESEngine accepts
        // only 16-, 24- or 32-byte keys.
        val cMac = CMac(AESEngine(), 128)
        cMac.init(KeyParameter(key))
        cMac.update(data, 0, data.size)
        val macResult = ByteArray(cMac.macSize)
        // doFinal returns the number of bytes written, and the copy is trimmed to that count.
        val macSize = cMac.doFinal(macResult, 0);
        return macResult.copyOfRange(0, macSize)
    }
}
