/*
 * Turns a PACE object identifier and a one-byte domain parameter value into the settings a PACE
 * session needs. The constructor checks the OID shape with the companion's isPaceOid. It then
 * reads two hex digits of the OID's uppercase hex form to pick the mapping type, key agreement
 * protocol, cipher and key size, and maps the parameter byte to a named curve. Any value it does
 * not recognise throws PaceInformationException carrying both inputs, so a constructed instance
 * always has every property set.
 */
package io.brarotix.packages.plugin.mrtd.pace

import io.brarotix.packages.plugin.crypto.EncryptionAlgorithm
import io.brarotix.packages.plugin.exceptions.PaceInformationException
import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString
import java.util.Locale

class PaceInformation(internal val oid: ByteArray, domainParameterValue: ByteArray) {
    enum class PaceMappingType {
        GenericMapping,
        IntegratedMapping,
        ChipAuthenticationMapping
    }

    enum class KeyAgreementProtocol {
        Ecdh,
        Dh
    }

    enum class DomainParameter {
        Secp192r1,
        Brainpoolp192r1,
        Secp224r1,
        Brainpoolp224r1,
        Secp256r1,
        Brainpoolp256r1,
        Brainpoolp320r1,
        Secp384r1,
        Brainpoolp384r1,
        Brainpoolp512r1,
        Secp521r1
    }

    companion object {
        /**
         * Accepts an OID only when its hex form is exactly 20 digits (10 bytes) and begins with
         * the fixed 16-digit prefix; the last two bytes are left for the constructor to check.
         */
        internal fun isPaceOid(oid: ByteArray): Boolean {
            val oidHex = oid.toHexString().uppercase(Locale.ROOT)
            if (oidHex.length != 20)
                return false

            return oidHex.startsWith("04007F0007020204")
        }
    }

    val mappingType: PaceMappingType
    val keyAgreementProtocol: KeyAgreementProtocol
    val algorithm: EncryptionAlgorithm
    val keySize: Int
    val domainParameter: DomainParameter

    init {
        if (!isPaceOid(oid))
            throw PaceInformationException("oid is not pace", oid, domainParameterValue)

        // Sizes above one are rejected here, but an empty array passes this check and then fails
        // at the first-byte read below with an index exception.
        if (domainParameterValue.size > 1)
            throw PaceInformationException("Unknown Domain Parameter", oid, domainParameterValue)

        // Hex digit 17 selects mapping and key agreement, digit 19 the cipher and key size
        val oidHex = oid.toHexString().uppercase(Locale.ROOT)
        // Digit 17 is the low nibble of the ninth byte, so an OID ending in bytes 02 04 gives '2'
        // here (generic mapping, ECDH) and '4' at digit 19 (AES, 256 bits); a '5' throws.
        mappingType = when (oidHex[17]) {
            '1' -> PaceMappingType.GenericMapping
            '2' -> PaceMappingType.GenericMapping
            '3' -> PaceMappingType.IntegratedMapping
            '4' -> PaceMappingType.IntegratedMapping
            '6' -> PaceMappingType.ChipAuthenticationMapping
            else -> throw PaceInformationException("Unknown Pace Mapping Type", oid, domainParameterValue)
        }
        keyAgreementProtocol = when (oidHex[17]) {
            '1' -> KeyAgreementProtocol.Dh
            '2' -> KeyAgreementProtocol.Ecdh
            '3' -> KeyAgreementProtocol.Dh
            '4' -> KeyAgreementProtocol.Ecdh
            '6' -> KeyAgreementProtocol.Ecdh
            else -> throw PaceInformationException("Unknown Key Agreement Protocol", oid, domainParameterValue)
        }
        // Digit 19 drives both algorithm and keySize: '1' is Triple DES at 128 bits, and '2' to
        // '4' are AES at 128, 192 and 256.
        algorithm = when (oidHex[19]) {
            '1' -> EncryptionAlgorithm.TripleDes
            '2' -> EncryptionAlgorithm.Aes
            '3' -> EncryptionAlgorithm.Aes
            '4' -> EncryptionAlgorithm.Aes
            else -> throw PaceInformationException("Unknown Encryption Algorithm", oid, domainParameterValue)
        }
        keySize = when (oidHex[19]) {
            '1' -> 128
            '2' -> 128
            '3' -> 192
            '4' -> 256
            else -> throw PaceInformationException("Unknown Key Size", oid, domainParameterValue)
        }
        // Byte values 0x08 through 0x12 map in order to the enum's curves, so 0x0D gives
        // Brainpoolp256r1; any other single byte throws.
        domainParameter = when (domainParameterValue[0]) {
            0x08.toByte() -> DomainParameter.Secp192r1
            0x09.toByte() -> DomainParameter.Brainpoolp192r1
            0x0A.toByte() -> DomainParameter.Secp224r1
            0x0B.toByte() -> DomainParameter.Brainpoolp224r1
            0x0C.toByte() -> DomainParameter.Secp256r1
            0x0D.toByte() -> DomainParameter.Brainpoolp256r1
            0x0E.toByte() -> DomainParameter.Brainpoolp320r1
            0x0F.toByte() -> DomainParameter.Secp384r1
            0x10.toByte() -> DomainParameter.Brainpoolp384r1
            0x11.toByte() -> DomainParameter.Brainpoolp512r1
            0x12.toByte() -> DomainParameter.Secp521r1
            else -> throw PaceInformationException("Unknown Domain Parameter", oid, domainParameterValue)
        }
    }
}
