package io.brarotix.packages.plugin.crypto.ecdhKeyHelper

import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.math.ec.ECPoint

/**
 * Generates key pairs with [ECKeyPairGenerator], optionally over a mapped generator.
 *
 * @param domainName [String] The name of the domain parameter for the `ECDH algorithm`
 */
class EcdhKeyHelperImpl(domainName: String) : EcdhKeyHelper(domainName) {

    override fun generateKeyPair(
        domainParameters: ECDomainParameters,
        mappedGenerator: ECPoint?
    ): AsymmetricCipherKeyPair {
        // Copies every domain value except the generator, which is replaced when mappedGenerator
        // is given.
        val domainParams = ECDomainParameters(
            domainParameters.curve,
            mappedGenerator ?: domainParameters.g,
            domainParameters.n,
            domainParameters.h,
            domainParameters.seed
        )
        // A null SecureRandom lets Bouncy Castle choose its default random source.
        val keyGenerationParameters = ECKeyGenerationParameters(domainParams, null)
        val generator = ECKeyPairGenerator()
        generator.init(keyGenerationParameters)
        return generator.generateKeyPair()
    }

}
