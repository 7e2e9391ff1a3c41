package io.brarotix.packages.plugin.crypto.ecdhKeyHelper

import androidx.annotation.VisibleForTesting
import java.math.BigInteger
import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.math.ec.ECPoint

/**
 * See [EcdhKeyHelperImpl] and [EcdhKeyHelperMock]
 */
abstract class EcdhKeyHelper(domainName: String) {

    /**
     * The domain parameters of the curve.
     * **c**, Curve
     */
    @VisibleForTesting
    internal var domainParameters = ECDomainParameters(ECNamedCurveTable.getByName(domainName))

    /**
     * **q**, Public Key Point, **d**, Private Key
     */
    @VisibleForTesting
    internal var keyPair: AsymmetricCipherKeyPair = generateKeyPair(domainParameters)

    /**
     * Public key is public point Q
     */
    internal val publicKey: ECPublicKeyParameters
        @VisibleForTesting
        get() = keyPair.public as ECPublicKeyParameters

    /**
     * Private key is a mathematical integer d
     */
    private val privateKey: ECPrivateKeyParameters
        get() = keyPair.private as ECPrivateKeyParameters

    /**
     * Wraps a raw point with this helper's curve parameters; the point is not checked against the
     * curve here.
     */
    internal fun createPublicKeyFromKeyPoint(point: ECPoint): ECPublicKeyParameters {
        return ECPublicKeyParameters(point, domainParameters)
    }

    /**
     * Generates a key pair on the generator mapped from the shared secret and [nonce].
     */
    internal fun generateKeyPairAgreement(
        ecPublicKey: ECPublicKeyParameters,
        nonce: ByteArray
    ): AsymmetricCipherKeyPair {
        // k is the generated shared secret and R is a point on the elliptic curve
        val k = calculateSecret(ecPublicKey, privateKey)
        // Uncompressed SEC encoding (0x04 || X || Y); calculateMappedGenerator decodes it back
        // into point R.
        val encodedSecret = k.getEncoded(false)!!
        // The mapped generator is G*s+R, where s is the nonce and R the shared point k.
        val generatorMapping: ByteArray = calculateMappedGenerator(encodedSecret, nonce)

        // decodePoint validates the encoding against the curve, so a malformed mapping throws
        // here.
        val mappedGenerator: ECPoint = domainParameters.curve.decodePoint(generatorMapping)

        // Only the generator changes; n, h and the curve stay those of domainParameters, so the
        // new pair lives on the same curve.
        return generateKeyPair(domainParameters, mappedGenerator)
    }

    /**
     * Computes the encoded mapped generator G*s+R.
     */
    @VisibleForTesting
    internal fun calculateMappedGenerator(secret: ByteArray, nonce: ByteArray): ByteArray {
        // secret is the encoded secret key of R
        val intNonce = BigInteger(1, nonce)
        // secret must be a valid point encoding on this curve, such as the uncompressed form from
        // generateKeyPairAgreement.
        val pointR = domainParameters.curve.decodePoint(secret)
        val pointG = domainParameters.g

        // G*s+R
        val mappedGG: ECPoint = pointG.multiply(intNonce).add(pointR)

        // Returned uncompressed so the caller can decode it with the same curve.
        return mappedGG.getEncoded(false)
    }

    /**
     * Generates a key pair (**d**, **Q**), using [mappedGenerator] instead of the
     * curve's base point when it is given.
     */
    internal abstract fun generateKeyPair(
        domainParameters: ECDomainParameters,
        mappedGenerator: ECPoint? = null
    ): AsymmetricCipherKeyPair

    /**
     * Static so the shared point can be computed from any key pair without an instance.
     */
    companion object {
        /**
         * This internal and static element is meant for testing
         */
        internal fun calculateSecret(
            ecPublicKey: ECPublicKeyParameters,
            ecPrivateKey: ECPrivateKeyParameters,
        ): ECPoint {
            // **R** is the point product of the public key times the private key
            val result = ecPublicKey.q.multiply(ecPrivateKey.d)

            // normalize the point to ensure always point **k**
            return result.normalize()
        }
    }
}
