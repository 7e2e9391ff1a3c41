// Stand-in for the device's secure hardware (a device can't be had here): a JCA provider named
// "AndroidKeyStore" that makes the EC, RSA and AES keys a KeyGenParameterSpec asks for and keeps each
// under its alias, an EC or RSA key pair with a self-signed certificate, as Android's keystore does.
// The start and the tests install it; the keys live in memory for the process.
package host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in for the Android keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
            is KeyStore.PrivateKeyEntry -> e.privateKey
            is KeyStore.SecretKeyEntry -> e.secretKey
            else -> null
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificate
        /**
         * Gives the time of the call, not the time the entry was made, unlike Android's keystore,
         * which returns the stored creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = if (key is SecretKey) KeyStore.SecretKeyEntry(key)
            else KeyStore.PrivateKeyEntry(key as java.security.PrivateKey, chain!!.map { it }.toTypedArray())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        /**
         * This stub throws for trusted certificate entries, unlike Android's keystore, which
         * stores them under their alias.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { (it.value as? KeyStore.PrivateKeyEntry)?.certificate == cert }?.key
    }

    abstract class PairGenerator(private val algorithm: String, private val signatureAlgorithm: String) : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        abstract fun parameters(spec: KeyGenParameterSpec): AlgorithmParameterSpec

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            // Makes an ordinary software pair, ignoring the spec's purposes, digests and
            // authentication settings, unlike Android's keystore, which enforces those limits and
            // whose private keys give no encoded bytes.
            val pair = KeyPairGenerator.getInstance(algorithm).apply { initialize(parameters(spec)) }.generateKeyPair()
            // The certificate is named after the alias and gets the current time as serial number
            // and a fixed validity, ignoring the spec's certificate subject, serial number and
            // validity dates, which Android's keystore uses.
            val certificate = selfSigned(pair, spec.keystoreAlias, signatureAlgorithm)
            entries[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(certificate))
            return pair
        }
    }

    class EcGenerator : PairGenerator("EC", "SHA256withECDSA") {
        override fun parameters(spec: KeyGenParameterSpec) = spec.algorithmParameterSpec
            ?: ECGenParameterSpec(if (spec.keySize == 384) "secp384r1" else if (spec.keySize == 521) "secp521r1" else "secp256r1")
    }

    class RsaGenerator : PairGenerator("RSA", "SHA256withRSA") {
        override fun parameters(spec: KeyGenParameterSpec) = spec.algorithmParameterSpec
            ?: RSAKeyGenParameterSpec(if (spec.keySize > 0) spec.keySize else 2048, RSAKeyGenParameterSpec.F4)
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            // Without a key size this stub makes a 256-bit key, where Android's keystore makes a
            // 128-bit one; its key bytes stay readable, unlike Android's.
            val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 256) / 8).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { entries[spec.keystoreAlias] = KeyStore.SecretKeyEntry(it) }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val entries = ConcurrentHashMap<String, KeyStore.Entry>()

        /** Installs a fresh provider of this class loader, in place of any earlier one. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }

        /** A certificate for the pair's public key, named CN=<name> and signed by the pair itself. */
        internal fun selfSigned(pair: KeyPair, alias: String, signatureAlgorithm: String): Certificate {
            val algorithmId = if (signatureAlgorithm.endsWith("ECDSA")) AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
            else AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
            val name = X500Name("CN=$alias")
            val now = System.currentTimeMillis()
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(BigInteger.valueOf(now)))
                setIssuer(name)
                setSubject(name)
                setStartDate(Time(Date(now - 60_000)))
                setEndDate(Time(Date(now + 30L * 365 * 24 * 3600 * 1000)))
                setSignature(algorithmId)
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
            }.generateTBSCertificate()
            val signature = Signature.getInstance(signatureAlgorithm).run {
                initSign(pair.private)
                update(tbs.encoded)
                sign()
            }
            val der = DERSequence(ASN1EncodableVector().apply { add(tbs); add(algorithmId); add(DERBitString(signature)) }).encoded
            return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream())
        }
    }
}
