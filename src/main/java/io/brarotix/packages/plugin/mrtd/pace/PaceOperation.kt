/*
 * Runs a PACE key agreement with a chip over elliptic curves and returns a secure messaging
 * session built from it. initSession drives the steps in a fixed order: it derives a key from the
 * MRZ key, selects the protocol, decrypts the chip's nonce, exchanges public points to map the
 * nonce and again to agree a secret, derives the cipher keys, and checks authentication tokens.
 * PaceInformation supplies the algorithm, key size and OID used at each step, and ecdhKeyHelper
 * holds the terminal's key pair and curve. Each chip exchange goes through paceICApi and depends
 * on the ones before it.
 */
package io.brarotix.packages.plugin.mrtd.pace

import androidx.annotation.VisibleForTesting
import io.brarotix.packages.plugin.crypto.EncryptionAlgorithm
import io.brarotix.packages.plugin.crypto.EncryptionKeyHelper
import io.brarotix.packages.plugin.crypto.aes.AesUtils
import io.brarotix.packages.plugin.crypto.des.TripleDesUtils
import io.brarotix.packages.plugin.crypto.ecdhKeyHelper.EcdhKeyHelper
import io.brarotix.packages.plugin.crypto.tlv.TlvUtils
import io.brarotix.packages.plugin.exceptions.PaceOperationException
import io.brarotix.packages.plugin.extensions.ByteUtils.hexToBytes
import io.brarotix.packages.plugin.extensions.IntExtension.toByteArray
import io.brarotix.packages.plugin.models.IvMode
import io.brarotix.packages.plugin.mrtd.pace.icapi.PaceICApi
import io.brarotix.packages.plugin.mrtd.securemessage.AesSecureMessageCipher
import io.brarotix.packages.plugin.mrtd.securemessage.AesSendSequenceCounter
import io.brarotix.packages.plugin.mrtd.securemessage.DesSecureMessageCipher
import io.brarotix.packages.plugin.mrtd.securemessage.DesSendSequenceCounter
import io.brarotix.packages.plugin.mrtd.securemessage.MrtdSecureMessage
import io.brarotix.packages.plugin.mrz.mrzKey.DriversLicenseMrzKey
import io.brarotix.packages.plugin.mrz.mrzKey.MrzKey
import io.brarotix.packages.plugin.nfc.iso7816.securemessage.SecureMessageCipher
import java.security.MessageDigest
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters

/**
 * Keeps no mutable state of its own, so each initSession call builds a fresh session from the
 * injected API, parameters and key helper.
 */
internal class PaceOperation(
    private val paceICApi: PaceICApi,
    private val paceInfo: PaceInformation,
    internal val ecdhKeyHelper: EcdhKeyHelper,
) {

    internal suspend fun initSession(
        key: MrzKey,
    ): MrtdSecureMessage {
        // The key is derived before any chip call, so a failure here throws before anything is
        // sent.
        val secureKey = getEncryptionKey(key)
        // The protocol must be selected before the encrypted nonce is requested, as PACE requires.
        setAt()

        // The nonce is decrypted with a zero IV, so a wrong MRZ key gives a wrong nonce and the
        // failure only shows up later, at the token check.
        val nonce = decryptNonce(
            secureKey,
            paceICApi.getEncryptedNonce()!!
        )
        val chipPublicKey = getChipPublicKey()

        // Combines the chip's first public key with the nonce to get the key pair whose public
        // half is sent in the second exchange.
        val mapAgreementKeys =
            ecdhKeyHelper.generateKeyPairAgreement(chipPublicKey, nonce)
        val terminalPublicKey = mapAgreementKeys.public as ECPublicKeyParameters
        val chipPublicKeyAgreement = getChipPublicKeyAgreement(terminalPublicKey)
        val ss = EcdhKeyHelper.calculateSecret(
            chipPublicKeyAgreement,
            mapAgreementKeys.private as ECPrivateKeyParameters
        )

        // Only the x coordinate of the shared point is used as the secret for key derivation.
        val secureMessaging = getSecureMessageCipher(ss.xCoord.encoded)

        val tic = secureMessaging.mac(getAuthTokenInputData(chipPublicKeyAgreement), false)
        val computedTic = secureMessaging.mac(getAuthTokenInputData(terminalPublicKey), false)
        val ticFromChip = paceICApi.verifyAuthToken(tic)
        // The chip's token is computed over the terminal's mapped public key, so the expected
        // value uses terminalPublicKey while the token sent uses the chip's key; a mismatch aborts
        // before any secure messaging object is returned.
        if (!computedTic.contentEquals(ticFromChip)) throw PaceOperationException("TIC not equal to ChipTIC")

        // The counter starts at all zeros and its length matches the cipher block size: 16 bytes
        // for AES, 8 for Triple DES.
        val sendSequenceCounter = if (paceInfo.algorithm == EncryptionAlgorithm.Aes) {
            AesSendSequenceCounter(ByteArray(16) { 0 })
        } else {
            DesSendSequenceCounter(ByteArray(8) { 0 })
        }

        return MrtdSecureMessage(secureMessaging, sendSequenceCounter)
    }

    @VisibleForTesting
    internal fun getEncryptionKey(mrzKey: MrzKey): ByteArray {
        // Driver's license keys are used as-is, all other MRZ keys are SHA-1 hashed first
        val mrzKeyData = mrzKey.mrzInformation.toByteArray()
        val hashResult = if (mrzKey is DriversLicenseMrzKey) {
            mrzKeyData
        } else {
            MessageDigest.getInstance("SHA-1").digest(mrzKeyData)
        }

        // The pace IV mode gives the key that decrypts the nonce, separate from the session keys
        // derived later.
        return EncryptionKeyHelper.computeKey(
            hashResult,
            IvMode.pace,
            paceInfo.algorithm,
            paceInfo.keySize
        )
    }

    private suspend fun setAt() {
        // The OID goes under tag 0x80, and a fixed trailing TLV is appended after it.
        val mseStep1 = TlvUtils.encodeToBytes(
            0x80.toByteArray(),
            paceInfo.oid
        ) + "830101".hexToBytes()

        paceICApi.setAt(at = mseStep1)
    }

    @VisibleForTesting
    internal fun decryptNonce(key: ByteArray, encryptedNonce: ByteArray): ByteArray {
        // The when covers both algorithms, each with an all-zero IV one block long.
        return when (paceInfo.algorithm) {
            EncryptionAlgorithm.TripleDes -> {
                TripleDesUtils.decrypt(key, encryptedNonce, ByteArray(8))
            }
            EncryptionAlgorithm.Aes -> {
                AesUtils.decrypt(key, encryptedNonce, ByteArray(16))
            }
        }
    }

    @VisibleForTesting
    internal suspend fun getChipPublicKey(): ECPublicKeyParameters {
        // The first exchange sends the helper's own public point under tag 0x81 and the chip
        // answers with its point, tag 0x82 being passed as the inner tag.
        val terminalPublicKey = ecdhKeyHelper.publicKey.q

        val publicKeyPoint = paceICApi.sendKeyPoints(
            curve = ecdhKeyHelper.domainParameters.curve,
            tPoint = terminalPublicKey,
            tag = 0x81.toByteArray(),
            innerTag = 0x82.toByteArray()
        )
        // The non-null assertion throws if the chip returns no point.
        return ecdhKeyHelper.createPublicKeyFromKeyPoint(publicKeyPoint!!)
    }

    @VisibleForTesting
    internal suspend fun getChipPublicKeyAgreement(ecPublicKey: ECPublicKeyParameters): ECPublicKeyParameters {
        val terminalPublicKey = ecPublicKey.q
        // The second exchange uses tags 0x83 and 0x84 and the mapped key from
        // generateKeyPairAgreement instead of the helper's own key.
        val publicKeyPoint = paceICApi.sendKeyPoints(
            curve = ecdhKeyHelper.domainParameters.curve,
            tPoint = terminalPublicKey,
            tag = 0x83.toByteArray(),
            innerTag = 0x84.toByteArray()
        )
        return ecdhKeyHelper.createPublicKeyFromKeyPoint(publicKeyPoint!!)
    }

    @VisibleForTesting
    internal fun getSecureMessageCipher(
        secret: ByteArray,
    ): SecureMessageCipher {
        // The same secret yields both keys, and only the IvMode passed differs between the two
        // calls.
        val encryptionKey = EncryptionKeyHelper.computeKey(
            secret,
            IvMode.encryption,
            paceInfo.algorithm,
            paceInfo.keySize
        )
        val macKey =
            EncryptionKeyHelper.computeKey(secret, IvMode.mac, paceInfo.algorithm, paceInfo.keySize)
        // Any algorithm other than AES gets the DES cipher.
        return if (paceInfo.algorithm == EncryptionAlgorithm.Aes) {
            AesSecureMessageCipher(encryptionKey, macKey)
        } else {
            DesSecureMessageCipher(encryptionKey, macKey)
        }
    }

    @VisibleForTesting
    internal fun getAuthTokenInputData(ecPublicKey: ECPublicKeyParameters): ByteArray {
        // Builds a 0x7F49 public key object holding the OID under tag 0x06 and the point in
        // uncompressed form under tag 0x86, which is the data both tokens are MACed over.
        val oidTlv = TlvUtils.encodeToBytes(
            0x06.toByteArray(),
            paceInfo.oid
        )
        val publicKeyTlv =
            TlvUtils.encodeToBytes(
                0x86.toByteArray(),
                ecPublicKey.q.getEncoded(false)
            )

        return TlvUtils.encodeToBytes(
            0x7F49.toByteArray(),
            oidTlv + publicKeyTlv,
        )
    }
}
