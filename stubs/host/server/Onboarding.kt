// Stand-in for the onboarding server (part of the server stand-in for servers that can't be had here): reads
// the document files the app sends (EF.SOD, DG1, the photo file, DG11 and DG12 when sent), checks them against
// the hashes in EF.SOD and the expiry date, and onboards (registers the person with the device's public key),
// adds a document, re-onboards, or answers the document's validity.
package host.server

import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1TaggedObject
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64

object Onboarding : StandInServer.Handler {
    private val path = Regex("/v1(/users)?/document/(icao|driversLicense)(/onboarding|/re-onboarding|/validity)?")

    override fun handle(request: StandInServer.Request): StandInServer.Response? {
        val match = path.matchEntire(request.path)?.takeIf { request.method == "POST" } ?: return null
        val licence = match.groupValues[2] == "driversLicense"
        val parts = request.parts()
        val (document, checks) = try {
            read(parts, licence)
        } catch (e: Exception) {
            return StandInServer.json(400, mapOf("message" to "unreadable document: ${e.message}"))
        }
        val failed = checks.filterValues { !it }.keys.map { it.uppercase() + "_INVALID" }
        return when (match.groupValues[3]) {
            "/validity" -> StandInServer.json(
                200, mapOf("allValid" to failed.isEmpty(), "validationResults" to checks, "scopedPersonData" to document)
            )
            "/onboarding" -> if (failed.isNotEmpty()) refused(failed) else {
                val appBundleId = parts["appBundleId"]!!.decodeToString()
                val publicKey = parts["publicKey"]!!.decodeToString()
                val account = Accounts.byDocument(appBundleId, document["documentNumber"])
                    ?.also { it.publicKey = publicKey; replace(it, document) }
                    ?: Accounts.register(appBundleId, publicKey, document)
                answer(account, document)
            }
            else -> {
                val account = Accounts.userOf(request.bearer)
                when {
                    account == null -> StandInServer.json(401, mapOf("message" to "not signed in"))
                    failed.isNotEmpty() -> refused(failed)
                    match.groupValues[3] == "/re-onboarding" -> answer(account.also { it.documents.clear() }, document)
                    else -> answer(account.also { replace(it, document) }, document)
                }
            }
        }
    }

    private fun refused(errorCodes: List<String>) = StandInServer.json(403, mapOf("errorCodes" to errorCodes))

    /** Keeps one document per type and expiry date, the new one last. */
    private fun replace(account: Accounts.Account, document: Map<String, Any?>) = account.documents.removeIf {
        it["documentType"] == document["documentType"] && it["expirationDate"] == document["expirationDate"]
    }

    private fun answer(account: Accounts.Account, document: Map<String, Any?>): StandInServer.Response {
        account.documents.add(document)
        return StandInServer.json(200, mapOf("organizationUserId" to account.organizationUserId, "scopedPersonData" to document))
    }

    /**
     * The document's scopedPersonData and the checks: each file sent against its hash in EF.SOD (the photo
     * file is DG2 of a travel document, DG6 of a driving licence), and the expiry date against today.
     */
    private fun read(parts: Map<String, ByteArray>, licence: Boolean): Pair<Map<String, Any?>, Map<String, Boolean>> {
        val (digest, hashes) = securityObject(parts["efSodFile"]!!)
        val files = mapOf(1 to "dataGroup1", (if (licence) 6 else 2) to "photoFile", 11 to "dataGroup11", 12 to "dataGroup12")
        val checks = files.filterValues { it in parts }.entries
            .associate { (number, name) -> name to (hashes[number]?.contentEquals(digest.digest(parts[name])) == true) }
        val document = (if (licence) DrivingLicence.read(parts["dataGroup1"]!!) else icao(parts)) + photo(parts["photoFile"]!!)
        val expiry = LocalDate.parse(document["expirationDate"] as String)
        return document to checks + ("expirationDate" to !expiry.isBefore(LocalDate.now()))
    }

    /**
     * EF.SOD (tag 77) holds a CMS SignedData whose content is the LDS security object: version, hash algorithm
     * and the data groups' hashes by number.
     */
    private fun securityObject(efSod: ByteArray): Pair<MessageDigest, Map<Int, ByteArray>> {
        val length = efSod[1].toInt() and 0xFF
        val contentInfo = ASN1Sequence.getInstance(efSod.copyOfRange(if (length > 0x80) 2 + (length and 0x7F) else 2, efSod.size))
        val signedData = ASN1Sequence.getInstance((contentInfo.getObjectAt(1) as ASN1TaggedObject).baseObject)
        val content = ASN1Sequence.getInstance(signedData.getObjectAt(2))
        val eContent = ASN1OctetString.getInstance((content.getObjectAt(1) as ASN1TaggedObject).baseObject).octets
        val lds = ASN1Sequence.getInstance(eContent)
        val algorithm = ASN1ObjectIdentifier.getInstance(ASN1Sequence.getInstance(lds.getObjectAt(1)).getObjectAt(0)).id
        val hashes = ASN1Sequence.getInstance(lds.getObjectAt(2)).associate {
            val entry = ASN1Sequence.getInstance(it)
            ASN1Integer.getInstance(entry.getObjectAt(0)).value.toInt() to ASN1OctetString.getInstance(entry.getObjectAt(1)).octets
        }
        return MessageDigest.getInstance(digests.getValue(algorithm)) to hashes
    }

    private val digests = mapOf(
        "1.3.14.3.2.26" to "SHA-1", "2.16.840.1.101.3.4.2.4" to "SHA-224", "2.16.840.1.101.3.4.2.1" to "SHA-256",
        "2.16.840.1.101.3.4.2.2" to "SHA-384", "2.16.840.1.101.3.4.2.3" to "SHA-512",
    )

    private fun icao(parts: Map<String, ByteArray>): Map<String, Any?> {
        val mrz = DG1File(ByteArrayInputStream(parts["dataGroup1"]!!)).mrzInfo
        val dg11 = parts["dataGroup11"]?.let { DG11File(ByteArrayInputStream(it)) }
        val dg12 = parts["dataGroup12"]?.let { DG12File(ByteArrayInputStream(it)) }
        return mapOf(
            "documentType" to if (mrz.documentCode.startsWith("P")) "passport" else "id_card",
            "documentNumber" to mrz.documentNumber,
            "givenNames" to mrz.secondaryIdentifierComponents.filter { it.isNotBlank() }.joinToString(" "),
            "surname" to mrz.primaryIdentifier.replace('<', ' ').trim(),
            "dateOfBirth" to mrzDate(mrz.dateOfBirth, birth = true),
            "expirationDate" to mrzDate(mrz.dateOfExpiry, birth = false),
            "nationalityCountryCode" to mrz.nationality,
            "issuingAuthority" to dg12?.issuingAuthority,
            "placeOfBirth" to dg11?.placeOfBirth?.joinToString(", "),
        )
    }

    /** The face image of a DG2-format photo file (ICAO DG2, licence DG6), Base64, and its type. */
    private fun photo(file: ByteArray): Map<String, Any?> {
        val image = DG2File(ByteArrayInputStream(file)).faceInfos.first().faceImageInfos.first()
        return mapOf(
            "photo" to Base64.getEncoder().encodeToString(image.imageInputStream.readBytes()),
            "photoType" to if (image.mimeType == "image/jpeg") "jpeg" else "jpeg2000",
        )
    }

    /** An MRZ date YYMMDD as yyyy-MM-dd: a birth date lies in the past, an expiry date in this century. */
    private fun mrzDate(yymmdd: String, birth: Boolean): String {
        val yy = yymmdd.take(2).toInt()
        val century = if (birth && yy > LocalDate.now().year % 100) 1900 else 2000
        return LocalDate.parse("${century + yy}${yymmdd.drop(2)}", DateTimeFormatter.BASIC_ISO_DATE).toString()
    }
}
