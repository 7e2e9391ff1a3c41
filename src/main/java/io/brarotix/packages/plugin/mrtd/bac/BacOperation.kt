/*
 * Runs Basic Access Control with the chip and turns the result into a secure messaging session. It
 * fetches the chip's challenge, generates its own random values, and derives encryption and MAC
 * keys from the MRZ data. It then encrypts and MACs the combined values, sends them through
 * BacICApi, and decrypts the reply. After checking that its own random value came back, it derives
 * the session keys and the send sequence counter for MrtdSecureMessage.
 */
package io.brarotix.packages.plugin.mrtd.bac

import androidx.annotation.VisibleForTesting
import io.brarotix.packages.plugin.crypto.EncryptionAlgorithm
import io.brarotix.packages.plugin.crypto.EncryptionKeyHelper
import io.brarotix.packages.plugin.crypto.des.TripleDesUtils
import io.brarotix.packages.plugin.crypto.mac.MacUtils
import io.brarotix.packages.plugin.exceptions.BacOperationException
import io.brarotix.packages.plugin.extensions.ByteUtils.adjustPadding
import io.brarotix.packages.plugin.extensions.ByteUtils.xOr
import io.brarotix.packages.plugin.models.IvMode
import io.brarotix.packages.plugin.mrtd.bac.icapi.BacICApi
import io.brarotix.packages.plugin.mrtd.securemessage.DesSecureMessageCipher
import io.brarotix.packages.plugin.mrtd.securemessage.DesSendSequenceCounter
import io.brarotix.packages.plugin.mrtd.securemessage.MrtdSecureMessage
import io.brarotix.packages.plugin.mrz.mrzKey.MrzKey
import io.brarotix.packages.plugin.nfc.iso7816.securemessage.SecureMessage
import io.brarotix.packages.plugin.utils.dataUtil.DataUtil
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * Establishes a secure messaging session with the chip using Basic Access Control.
 */
class BacOperation(
    private val bacICApi: BacICApi,
    private val dataUtil: DataUtil,
) {
    /**
     * Only this many leading bytes of the authenticate response are decrypted, and any trailing
     * bytes are ignored.
     */
    private val eLen = 32 // Size of E_IC
    private val rndLen = 8 // Size of RND.ICC
    /**
     * Also the offset of K.IC in the decrypted reply, which is bytes 16 to 32.
     */
    private val kicLen = 16 // Size of K.IC

    /**
     * Throws BacOperationException when the echoed RND.IFD differs; key seed, key derivation and S
     * all depend on the same MrzKey and random values.
     */
    internal suspend fun initSession(
        key: MrzKey
    ): SecureMessage? {
        val rndIcc = bacICApi.getChallenge()
        val rndIfd = dataUtil.randomBytes(rndLen)
        val kIfd = dataUtil.randomBytes(kicLen)
        // S is 8 + 8 + 16 = 32 bytes; the reply is read back with RND.ICC first, then RND.IFD,
        // then K.IC.
        val s = rndIfd + rndIcc + kIfd

        val keySeed = getKeySeed(key)
        val encKey = computeKey(keySeed, IvMode.encryption)
        val macKey = computeKey(keySeed, IvMode.mac)

        // Encrypts with an all-zero 8-byte IV, and calculateSic decrypts the reply the same way.
        val eIfd = TripleDesUtils.encrypt(encKey, s, ByteArray(8))
        // The MAC covers eIfd padded to a multiple of 8 and is appended, so a 32-byte eIfd gives a
        // 40-byte command body.
        val mIfd = eIfd +
                MacUtils.desMac(macKey, eIfd.adjustPadding(8))

        val response = bacICApi.externalAuthenticate(mIfd)

        val sic = calculateSic(response, encKey)
        // Bytes 0 to 8 of the decrypted reply.
        val rndIccResp =
            sic.copyOf(rndLen)
        val rndIfdResp = sic.copyOfRange(
            rndLen,
            rndLen * 2
        )
        // Throws before any session is built if the chip did not echo this side's RND.IFD.
        val kIc = calculateAndVerifyKic(rndIfd, rndIfdResp, sic)
        // Both halves are 16 bytes, and their XOR seeds the session keys.
        val kSeed = kIfd.xOr(kIc)
        val counter = calculateSsc(rndIccResp, rndIfdResp)
        // The session keys use the same derivation and constants as the BAC keys, applied to the
        // new seed.
        return MrtdSecureMessage(
            DesSecureMessageCipher(
                computeKey(kSeed, IvMode.encryption),
                computeKey(kSeed, IvMode.mac)
            ), counter
        )
    }

    @VisibleForTesting
    internal fun getKeySeed(mrzKey: MrzKey): ByteArray {
        val messageDigest = MessageDigest.getInstance("SHA-1")
        val k = mrzKey.mrzInformation.toByteArray(StandardCharsets.UTF_8)
        // SHA-1 yields 20 bytes; only the first 16 are kept as the seed.
        val kHashed = messageDigest.digest(k)
        return kHashed.copyOf(16)
    }

    private fun computeKey(
        seed: ByteArray,
        constant: ByteArray
    ): ByteArray {
        // Both derived keys are 128-bit Triple DES keys, and only the constant passed in tells
        // them apart.
        return EncryptionKeyHelper.computeKey(
            seed,
            constant,
            EncryptionAlgorithm.TripleDes,
            128
        )
    }

    private fun calculateSic(
        response: ByteArray,
        key: ByteArray
    ): ByteArray {
        val e = response.copyOf(eLen)
        return TripleDesUtils.decrypt(key, e, ByteArray(8))
    }

    private fun calculateAndVerifyKic(
        rndIfd: ByteArray,
        rndIfdResponse: ByteArray,
        sic: ByteArray
    ): ByteArray {
        // contentEquals compares bytes, whereas == on arrays would compare references.
        if(!rndIfd.contentEquals(rndIfdResponse)){
            throw BacOperationException("rndIfd not equal to rndIfdResponse")
        }

        return sic.copyOfRange(kicLen,
            kicLen * 2
        )
    }

    private fun calculateSsc(
        rndIcc: ByteArray,
        rndIfd: ByteArray,
    ): DesSendSequenceCounter {
        // rndIcc and rndIfd are 8 bytes each here, so dropping 4 from each leaves an 8-byte counter
        // made of the low halves.
        return DesSendSequenceCounter(
            (rndIcc.drop(4) +
                    rndIfd.drop(4)).toByteArray()
        )
    }

}
