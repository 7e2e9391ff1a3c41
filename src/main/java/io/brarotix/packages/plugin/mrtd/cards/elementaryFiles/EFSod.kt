/*
 * Extracts the data-group hash table and its digest algorithm from a CMS SignedData structure
 * wrapped in a TLV. The parsing constructor decodes the outer TLV and reads its value as a
 * two-element ContentInfo. It then checks both OIDs, unwraps the LDS security object from the
 * encapsulated content, and fills both public fields through the private helpers. The second
 * constructor takes the fields ready-made and never parses data. Unexpected structure surfaces as
 * ParseDatagroupException, ClassCastException or a failed !!.
 */
package io.brarotix.packages.plugin.mrtd.cards.elementaryFiles

import io.brarotix.packages.plugin.crypto.tlv.TlvUtils
import io.brarotix.packages.plugin.exceptions.ParseDatagroupException
import io.brarotix.packages.plugin.extensions.IntExtension.toByteArray
import io.brarotix.packages.plugin.extensions.ListTlvUtils.findType
import io.brarotix.packages.plugin.utils.hashUtil.HashUtil

import java.security.MessageDigest

import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DLSequence
import org.bouncycastle.asn1.DLTaggedObject

class EFSod : ElementaryFile {
    private val signedDataOid: String = "1.2.840.113549.1.7.2"
    private val icaoMrtdEcontentOid: String = "2.23.136.1.1.1"

    val datagroupHashesDigestAlgorithm: MessageDigest
    /**
     * Keyed by data-group number; each value is the raw hash octets stored for that group.
     */
    val datagroupHashes: Map<Int, ByteArray>

    constructor(data: ByteArray) : super(data) {
        val tlvs = TlvUtils.decode(data)
        val tlv = tlvs.findType(type)!!

        // TODO: Add support for multiple signers, that is, how do we handle then if multiple sets
        //  in datagroupHashesDigestAlgorithm and multiple signerInfo in signedData?
        val contentInfoSequence = ASN1InputStream(tlv.value).readObject() as ASN1Sequence
        // ContentInfo must hold exactly the content type OID and the tagged content, so any other
        // length is rejected before either element is cast.
        if (contentInfoSequence.size() != 2) {
            throw ParseDatagroupException(
                "Was expecting a DER sequence of length 2, " +
                        "found a DER sequence of length ${contentInfoSequence.size()}"
            )
        }

        val contentType = (contentInfoSequence.getObjectAt(0) as ASN1ObjectIdentifier).id
        if (contentType != signedDataOid) {
            throw ParseDatagroupException(
                "Was expecting signed-data content type OID $signedDataOid, found $contentType"
            )
        }

        // Index 1 is the explicitly tagged content; its inner object is cast to the SignedData
        // sequence.
        val explicitSignedData = (contentInfoSequence.getObjectAt(1) as DLTaggedObject).`object` as DLSequence

        // The hashes and their algorithm come from the encapsulated content only; this constructor
        // reads and checks no signature.
        val eContent = getEContentFromSignedData(explicitSignedData)
        // The data groups were hashed with the LDS security object's hash algorithm, which may
        // differ from the signer's digest algorithms.
        datagroupHashesDigestAlgorithm = getDatagroupHashesDigestAlgorithmFromEContent(eContent)
        datagroupHashes = getDatagroupHashesFromEContent(eContent)
    }

    /**
     * Data reaches only the superclass here and is not compared with the supplied hashes or
     * algorithm.
     */
    constructor(
        data: ByteArray,
        datagroupHashesDigestAlgorithm: MessageDigest,
        datagroupHashes: Map<Int, ByteArray>
    ) : super(data) {
        this.datagroupHashesDigestAlgorithm = datagroupHashesDigestAlgorithm
        this.datagroupHashes = datagroupHashes
    }

    private fun getDatagroupHashesDigestAlgorithmFromEContent(eContent: ByteArray): MessageDigest {
        // Index 1 of the LDS security object is its hash algorithm identifier.
        val ldsSecurityObject = ASN1Primitive.fromByteArray(eContent) as DLSequence
        return HashUtil.getMessageDigestByAlgorithmId(
            (ldsSecurityObject.getObjectAt(1) as DLSequence)
                .getObjectAt(0).let { it as ASN1ObjectIdentifier }.id
        )
    }

    private fun getEContentFromSignedData(signedData: DLSequence): ByteArray {
        // In CMS SignedData, index 2 follows version and digestAlgorithms and is the encapsulated
        // content info.
        val eContent = signedData.getObjectAt(2) as DLSequence

        val eContentType = (eContent.getObjectAt(0) as ASN1ObjectIdentifier).id
        if (eContentType != icaoMrtdEcontentOid) {
            throw ParseDatagroupException(
                "Was expecting eContent type OID $icaoMrtdEcontentOid, found $eContentType"
            )
        }

        // The eContent value sits inside an explicit tag whose inner object is an OCTET STRING;
        // its octets are the DER-encoded LDS security object.
        val explicitEContentValue = eContent.getObjectAt(1) as DLTaggedObject
        return (explicitEContentValue.`object` as DEROctetString).octets
    }

    private fun getDatagroupHashesFromEContent(eContent: ByteArray): Map<Int, ByteArray> {
        // eContent is parsed again here, independently of the algorithm helper, so the two helpers
        // work in either order.
        val ldsSecurityObject = ASN1Primitive.fromByteArray(eContent) as DLSequence
        // Index 2 holds a sequence of pairs, each a data-group number followed by its hash.
        val datagroupHashes = ldsSecurityObject.getObjectAt(2) as DLSequence

        // intPositiveValueExact rejects numbers outside its range with ArithmeticException. With
        // duplicate numbers, toMap keeps the last pair, so two entries for group 1 leave only the
        // second hash.
        return datagroupHashes.map {
            val itSequence = it as DLSequence
            (itSequence.getObjectAt(0) as ASN1Integer).intPositiveValueExact() to
                    (itSequence.getObjectAt(1) as DEROctetString).octets
        }.toMap()
    }

    companion object {
        const val shortId: Int = 0x1D
        internal val type = 0x77.toByteArray()
    }
}
