// Stand-in for what a travel document's issuer writes on its chip (a device: the document and its issuer can't be
// had here): from input data it builds the chip's files with JMRTD, DG1 (the MRZ: TD3 for a passport, TD1 for an ID
// card), DG2 (the photo, JPEG or JPEG 2000 as the input file is), EF.COM and EF.SOD over the data groups' hashes,
// signed by a stand-in document signer made at run time; for a Dutch-style driving licence (ISO/IEC 18013) the
// licence's DG1, its photo file and DG5 (the signature image) under the eDL application.
package host.chip

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import host.AndroidKeyStoreProvider
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.X509Certificate
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import net.sf.scuba.data.Gender
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Certificate
import org.jmrtd.lds.DisplayedImageInfo
import org.jmrtd.lds.ImageInfo
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG7File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo

/**
 * A document's chip contents: the application it answers under, the text its access key (BAC) is made of, and its
 * files by short file id (EF.COM 30, EF.SOD 29, the data groups by number; a licence's photo file is 6).
 */
data class TravelDocument(val type: Type, val application: ByteArray, val accessKey: String, val files: Map<Int, ByteArray>) {
    enum class Type(val key: String) { Passport("passport"), IdCard("id_card"), DrivingLicence("driving_licence") }

    /**
     * The input, one JSON object: document_type (passport, id_card or driving_licence), document_number, given_names,
     * surname, nationality, issuing_state, date_of_birth and expiry_date (yyyy-MM-dd or YYMMDD), sex (M, F or X) and
     * photo (a JPEG or JPEG 2000 file, relative to the input file). A licence has no nationality and sex, and adds
     * place_of_birth, issue_date, issuing_authority, categories ([{category, issue_date, expiry_date}]), signature
     * (an image file) and mrz_code (the 30 characters of its MRZ line, as its QR code carries them). Any document may
     * give hash_algorithm, the one EF.SOD hashes its data groups with (SHA-1, SHA-256, the default, or SHA-512).
     */
    data class Input(
        val document_type: String,
        val document_number: String,
        val given_names: String,
        val surname: String,
        val nationality: String? = null,
        val issuing_state: String,
        val date_of_birth: String,
        val sex: String? = null,
        val expiry_date: String,
        val photo: String,
        val place_of_birth: String? = null,
        val issue_date: String? = null,
        val issuing_authority: String? = null,
        val categories: List<Category> = emptyList(),
        val signature: String? = null,
        val mrz_code: String? = null,
        val hash_algorithm: String = "SHA-256",
    )

    data class Category(val category: String, val issue_date: String, val expiry_date: String)

    companion object {
        const val ICAO_APPLICATION = "A0000002471001"
        const val EDL_APPLICATION = "A00000045645444C2D3031"

        /** Reads an input file (see [Input]) and builds the document's files. */
        fun read(file: File): TravelDocument {
            val input = jacksonObjectMapper().readValue<Input>(file)
            return build(input) { name -> file.absoluteFile.parentFile.resolve(name).readBytes() }
        }

        fun build(input: Input, load: (String) -> ByteArray): TravelDocument {
            val type = Type.entries.firstOrNull { it.key == input.document_type }
                ?: throw IllegalArgumentException("document_type must be one of ${Type.entries.map { it.key }}")
            return if (type == Type.DrivingLicence) licence(input, load) else icao(type, input, load)
        }

        private fun icao(type: Type, input: Input, load: (String) -> ByteArray): TravelDocument {
            val number = input.document_number.uppercase()
            require(number.length <= 9) { "document_number: at most 9 characters" }
            val gender = when (input.sex?.uppercase()) {
                "M" -> Gender.MALE
                "F" -> Gender.FEMALE
                else -> Gender.UNSPECIFIED
            }
            val birth = yymmdd(input.date_of_birth)
            val expiry = yymmdd(input.expiry_date)
            val nationality = input.nationality ?: input.issuing_state
            val mrz = if (type == Type.Passport) {
                MRZInfo.createTD3MRZInfo("P<", input.issuing_state, mrzName(input.surname), mrzName(input.given_names), number,
                    nationality, birth, gender, expiry, "")
            } else {
                MRZInfo.createTD1MRZInfo("I<", input.issuing_state, number, "", birth, gender, expiry, nationality, "",
                    mrzName(input.surname), mrzName(input.given_names))
            }
            val dg1 = DG1File(mrz).encoded
            val dg2 = DG2File(listOf(FaceInfo(listOf(faceImage(load(input.photo), gender))))).encoded
            // EF.COM lists only DG1 and DG2. With no DG14 or DG15, the chip carries no
            // chip-authentication or active-authentication data.
            val com = COMFile("1.7", "4.0.0", intArrayOf(0x61, 0x75)).encoded
            val sod = sod(mapOf(1 to dg1, 2 to dg2), input.hash_algorithm)
            val key = number.padEnd(9, '<') + MRZInfo.checkDigit(number.padEnd(9, '<')) +
                birth + MRZInfo.checkDigit(birth) + expiry + MRZInfo.checkDigit(expiry)
            return TravelDocument(type, hex(ICAO_APPLICATION), key, mapOf(30 to com, 29 to sod, 1 to dg1, 2 to dg2))
        }

        /**
         * A licence's DG1 as ISO/IEC 18013-2 lays it out: 61 { 5F02 { 5F03 issuing state, 5F04 surname, 5F05 given
         * names, 5F06 date of birth, 5F07 place of birth, 5F0A date of issue, 5F0B date of expiry, 5F0C issuing
         * authority, 5F0E licence number }, 7F63 { 02 number of categories, 87 "category;issue;expiry;;;" each } },
         * dates as 4 BCD bytes ddMMyyyy (in a category as the 8 digits); the photo file 75 and DG5 67 (the signature
         * image) as ICAO's DG2 and DG7.
         */
        private fun licence(input: Input, load: (String) -> ByteArray): TravelDocument {
            val mrzCode = input.mrz_code ?: throw IllegalArgumentException("mrz_code: the licence's 30-character MRZ line")
            require(mrzCode.length == 30) { "mrz_code: 30 characters" }
            val demographic = tlv(0x5F02,
                tlv(0x5F03, input.issuing_state.toByteArray()) +
                    tlv(0x5F04, input.surname.toByteArray()) +
                    tlv(0x5F05, input.given_names.toByteArray()) +
                    tlv(0x5F06, bcd(input.date_of_birth)) +
                    tlv(0x5F07, (input.place_of_birth ?: "").toByteArray()) +
                    tlv(0x5F0A, bcd(input.issue_date ?: throw IllegalArgumentException("issue_date"))) +
                    tlv(0x5F0B, bcd(input.expiry_date)) +
                    tlv(0x5F0C, (input.issuing_authority ?: "").toByteArray()) +
                    tlv(0x5F0E, input.document_number.toByteArray()))
            val categories = tlv(0x7F63, tlv(0x02, byteArrayOf(input.categories.size.toByte())) +
                input.categories.fold(ByteArray(0)) { all, c ->
                    all + tlv(0x87, "${c.category};${ddMMyyyy(c.issue_date)};${ddMMyyyy(c.expiry_date)};;;".toByteArray())
                })
            val dg1 = tlv(0x61, demographic + categories)
            val photo = DG2File(listOf(FaceInfo(listOf(faceImage(load(input.photo), Gender.UNSPECIFIED))))).encoded
            val signatureImage = load(input.signature ?: throw IllegalArgumentException("signature: an image file"))
            val dg5 = DG7File(listOf(DisplayedImageInfo(ImageInfo.TYPE_SIGNATURE_OR_MARK, signatureImage))).encoded
            val com = COMFile("1.7", "4.0.0", intArrayOf(0x61, 0x67, 0x75)).encoded
            val sod = sod(mapOf(1 to dg1, 5 to dg5, 6 to photo), input.hash_algorithm)
            return TravelDocument(Type.DrivingLicence, hex(EDL_APPLICATION), mrzCode.substring(1, 29),
                mapOf(30 to com, 29 to sod, 1 to dg1, 5 to dg5, 6 to photo))
        }

        private fun faceImage(image: ByteArray, gender: Gender): FaceImageInfo {
            val jpeg2000 = image.size > 4 && (image[4] == 'j'.code.toByte() || image[0] == 0xFF.toByte() && image[1] == 0x4F.toByte())
            val (width, height) = imageSize(image, jpeg2000)
            return FaceImageInfo(gender, FaceImageInfo.EyeColor.UNSPECIFIED, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED,
                FaceImageInfo.EXPRESSION_UNSPECIFIED.toInt(), intArrayOf(0, 0, 0), intArrayOf(0, 0, 0),
                FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_UNKNOWN_SOURCE, 0, 0, emptyArray(), width, height,
                image.inputStream(), image.size,
                if (jpeg2000) FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000 else FaceImageInfo.IMAGE_DATA_TYPE_JPEG)
        }

        /** Width and height from a JPEG's SOF marker or a JPEG 2000 codestream's SIZ marker. */
        private fun imageSize(image: ByteArray, jpeg2000: Boolean): Pair<Int, Int> {
            fun u16(i: Int) = (image[i].toInt() and 0xFF shl 8) or (image[i + 1].toInt() and 0xFF)
            fun u32(i: Int) = (u16(i) shl 16) or u16(i + 2)
            if (jpeg2000) {
                val siz = (0 until image.size - 1).first { image[it] == 0xFF.toByte() && image[it + 1] == 0x51.toByte() }
                return (u32(siz + 6) - u32(siz + 14)) to (u32(siz + 10) - u32(siz + 18))
            }
            var i = 2
            while (i + 9 < image.size) {
                val marker = image[i + 1].toInt() and 0xFF
                if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) return u16(i + 7) to u16(i + 5)
                i += 2 + u16(i + 2)
            }
            throw IllegalArgumentException("photo: not a JPEG or JPEG 2000 image")
        }

        /**
         * EF.SOD (tag 77): a CMS SignedData (RFC 5652) over the LDS security object (ICAO 9303 part 10: version, the
         * hash algorithm and each data group's hash, made with [hashAlgorithm]), signed SHA-256 with RSA, with the signer's
         * certificate. Written with BouncyCastle's ASN.1 types, as the served JMRTD's SODFile needs a later BouncyCastle
         * than the app's.
         */
        private fun sod(dataGroups: Map<Int, ByteArray>, hashAlgorithm: String): ByteArray {
            val sha256 = AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = MessageDigest.getInstance(hashAlgorithm)
            val hashes = dataGroups.toSortedMap().map { (number, bytes) -> seq(ASN1Integer(number.toLong()), DEROctetString(hash.digest(bytes))) }
            val hashIdentifier = AlgorithmIdentifier(HASH_ALGORITHMS.getValue(hashAlgorithm))
            val securityObject = seq(ASN1Integer(0), hashIdentifier, seq(*hashes.toTypedArray())).encoded
            val attributes = DERSet(ASN1EncodableVector().apply {
                add(seq(PKCSObjectIdentifiers.pkcs_9_at_contentType, DERSet(LDS_SECURITY_OBJECT)))
                add(seq(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, DERSet(DEROctetString(digest.digest(securityObject)))))
            })
            val signature = Signature.getInstance("SHA256withRSA").run {
                initSign(DocumentSigner.keys.private)
                update(attributes.encoded)
                sign()
            }
            val certificate = Certificate.getInstance(DocumentSigner.certificate.encoded)
            val signerInfo = seq(ASN1Integer(1), seq(certificate.issuer, certificate.serialNumber), sha256,
                DERTaggedObject(false, 0, attributes),
                AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE), DEROctetString(signature))
            val signedData = seq(ASN1Integer(3), DERSet(sha256),
                seq(LDS_SECURITY_OBJECT, DERTaggedObject(true, 0, DEROctetString(securityObject))),
                DERTaggedObject(false, 0, DERSet(certificate)), DERSet(signerInfo))
            return tlv(0x77, seq(PKCSObjectIdentifiers.signedData, DERTaggedObject(true, 0, signedData)).encoded)
        }

        private val LDS_SECURITY_OBJECT = ASN1ObjectIdentifier("2.23.136.1.1.1")

        private val HASH_ALGORITHMS = mapOf("SHA-1" to OIWObjectIdentifiers.idSHA1, "SHA-256" to NISTObjectIdentifiers.id_sha256,
            "SHA-512" to NISTObjectIdentifiers.id_sha512)

        private fun seq(vararg items: ASN1Encodable) = DERSequence(items)

        private fun mrzName(name: String) = name.uppercase().map { if (it in 'A'..'Z') it else '<' }.joinToString("")

        private fun date(text: String): LocalDate =
            if (text.length == 6) LocalDate.parse("20$text", DateTimeFormatter.BASIC_ISO_DATE).let {
                // The century the MRZ leaves out: a date more than 50 years ahead is of the last century.
                if (it.isAfter(LocalDate.now().plusYears(50))) it.minusYears(100) else it
            } else LocalDate.parse(text)

        private fun yymmdd(text: String) = date(text).format(DateTimeFormatter.ofPattern("yyMMdd"))
        private fun ddMMyyyy(text: String) = date(text).format(DateTimeFormatter.ofPattern("ddMMyyyy"))
        private fun bcd(text: String) = hex(ddMMyyyy(text))

        internal fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

        /** A BER-TLV: the tag's bytes, the length (short or long form), the value. */
        internal fun tlv(tag: Int, value: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            if (tag > 0xFF) out.write(tag shr 8)
            out.write(tag and 0xFF)
            when {
                value.size < 0x80 -> out.write(value.size)
                value.size <= 0xFF -> { out.write(0x81); out.write(value.size) }
                else -> { out.write(0x82); out.write(value.size shr 8); out.write(value.size and 0xFF) }
            }
            out.write(value)
            return out.toByteArray()
        }
    }

    override fun equals(other: Any?) = other is TravelDocument && type == other.type && accessKey == other.accessKey &&
        files.keys == other.files.keys && files.all { (id, bytes) -> bytes.contentEquals(other.files[id]) }

    override fun hashCode() = accessKey.hashCode()
}

/** The stand-in document signer: an RSA key pair and a self-signed certificate, made once per run. */
object DocumentSigner {
    /**
     * A new key is made on each run. Within one run the same input gives the same EF.SOD, since
     * RSA PKCS#1 v1.5 signing is deterministic. Across runs the signature and certificate change.
     */
    val keys: KeyPair by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }

    /**
     * This certificate is self-signed, so the signer certificate in EF.SOD chains to no country
     * signing CA. On an issued document, that certificate is issued by the country's CSCA.
     */
    val certificate: X509Certificate by lazy {
        AndroidKeyStoreProvider.selfSigned(keys, "Stand-in Document Signer", "SHA256withRSA") as X509Certificate
    }
}
