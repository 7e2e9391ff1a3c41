/*
 * Returns one fixed key pair from every generateKeyPair call, so any helper built on this class
 * has the same public point Q and private d each time. Key agreement through the base class
 * therefore gives the same results on every run. The mappedGenerator argument is ignored. The
 * point is built from hard-coded affine coordinates on the curve of the given domain parameters.
 */
package io.brarotix.packages.plugin.crypto.ecdhKeyHelper

import java.math.BigInteger
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.math.ec.ECPoint

/**
 * A class whose only purpose is for testing
 */
class EcdhKeyHelperMock(domainName: String) : EcdhKeyHelper(domainName) {

    /**
     * **Q**
     *
     * <br></br>
     *
     * **d**
     *
     * Regenerates deterministic key: <br></br>
     *      * Q = <br></br>
     *             (2DB7A64C0355044EC9DF190514C625CBA2CEA48754887122F3A5EF0D5EDD301C, <br></br>
     *             3556F3B3B186DF10B857B58F6A7EB80F20BA5DC7BE1D43D9BF850149FBB36462) <br></br>
     *      * d = <br></br>
     * A73FB703AC1436A18E0CFA5ABB3F7BEC7A070E7A6788486BEE230C4A22762595 <br></br>
     */
    override fun generateKeyPair(
        domainParameters: ECDomainParameters,
        mappedGenerator: ECPoint?
    ): AsymmetricCipherKeyPair {
        val affineX = BigInteger("2DB7A64C0355044EC9DF190514C625CBA2CEA48754887122F3A5EF0D5EDD301C", 16)
        val affineY = BigInteger("3556F3B3B186DF10B857B58F6A7EB80F20BA5DC7BE1D43D9BF850149FBB36462", 16)

        // createPoint takes these x and y as given. The key pair is bound to whatever
        // domainParameters the caller passes; in the base class that is always the unmapped curve
        // set.
        val ecPoint: ECPoint = domainParameters.curve.createPoint(affineX, affineY)
        val publicKey = ECPublicKeyParameters(ecPoint, domainParameters)

        // The private scalar is fixed in the same way as Q. For a given peer public key,
        // calculateSecret in the base class therefore yields the same shared point on every run.
        val d = BigInteger("A73FB703AC1436A18E0CFA5ABB3F7BEC7A070E7A6788486BEE230C4A22762595", 16)
        val privateKey = ECPrivateKeyParameters(d, domainParameters)

        return AsymmetricCipherKeyPair(publicKey, privateKey)
    }
}
