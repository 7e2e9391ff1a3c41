/*
 * Defines the contract for secure messaging over APDUs, backed by a shared cipher. A subclass
 * turns a plain command into a protected one and a protected response back into a plain one. The
 * companion helpers encode the data objects that such wrapping uses. Each helper goes through one
 * TLV builder that drops empty content, so an absent field adds no bytes to the concatenated
 * message.
 */
package io.brarotix.packages.plugin.nfc.iso7816.securemessage

import io.brarotix.packages.plugin.crypto.tlv.TlvUtils
import io.brarotix.packages.plugin.exceptions.SecureMessageException
import io.brarotix.packages.plugin.extensions.IntExtension
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduCommand
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduResponse
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

abstract internal class SecureMessage(
        open val cipher: SecureMessageCipher
) {
    @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
    )
    /**
     * Both operations suspend and may throw the listed JCA cipher exceptions, and unprotect
     * additionally declares SecureMessageException.
     */
    internal abstract suspend fun protect(apduCommand: ApduCommand): ApduCommand

    @Throws(
            SecureMessageException::class,
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
    )
    internal abstract suspend fun unprotect(apduResponse: ApduResponse): ApduResponse

    companion object {
        /**
         * Encodes the data to a Data Object 87.
         */
        internal fun do87(data: ByteArray): ByteArray =
                when {
                    // Empty data gives no object at all rather than a DO87 holding only the prefix
                    // byte; otherwise the 01 padding-indicator byte comes before the data.
                    data.isEmpty() -> byteArrayOf()
                    else -> buildDO(0x87, byteArrayOf(0x1) + data)
                }

        /**
         * Builds a Data Object 8E.
         */
        internal fun do8E(data: ByteArray): ByteArray = buildDO(0x8E, data)

        /**
         * Builds a Data Object 97.
         */
        internal fun do97(integer: Int?): ByteArray =
                when {
                    // Null and zero both mean no expected length, so no object is emitted; 256 is
                    // the short form's 00, and longer lengths take two bytes (65536 is 00 00).
                    integer == null || integer == 0 -> byteArrayOf()
                    // For 300, shr 8 gives 01 and toByte keeps the low byte 2C, so the value is 01
                    // 2C.
                    integer > 256 -> buildDO(0x97, byteArrayOf((integer shr 8).toByte(), integer.toByte()))
                    else -> buildDO(0x97, byteArrayOf(integer.toByte()))
                }

        /**
         * Builds a Data Object 99.
         */
        internal fun do99(data: ByteArray): ByteArray = buildDO(0x99, data)


        /**
         * The Int tag is turned into bytes through IntExtension and passed with the data to
         * TlvUtils. Empty data short-circuits to an empty array, so do8E and do99 also emit
         * nothing for empty input.
         */
        private fun buildDO(tag: Int, data: ByteArray): ByteArray =
                when {
                    data.isEmpty() -> byteArrayOf()
                    else -> TlvUtils.encodeToBytes(with(IntExtension) { tag.toByteArray() }, data)
                }
    }
}
