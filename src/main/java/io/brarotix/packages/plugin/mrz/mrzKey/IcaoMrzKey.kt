/*
 * Key for ICAO documents, built from the document number, birth date and expiry date, each with
 * its own check digit. mrzInformation joins these in that order into one string. toJson writes the
 * dates with toISO8601String, and fromJson parses them back with a fixed pattern.
 */
package io.brarotix.packages.plugin.mrz.mrzKey

import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.models.DocumentTypeExtension.toDocumentType
import io.brarotix.packages.plugin.utils.dateUtil.DateUtil.toDateTime
import io.brarotix.packages.plugin.utils.dateUtil.DateUtil.toISO8601String
import io.brarotix.packages.plugin.utils.dateUtil.DateUtil.toYYMMDD
import java.time.LocalDateTime

class IcaoMrzKey(
    val documentNumber: String,
    val documentNumberCheckDigit: Int,
    val dateOfBirth: LocalDateTime,
    val dateOfBirthCheckDigit: Int,
    val expiryDate: LocalDateTime,
    val expiryDateCheckDigit: Int,
    override val documentType: DocumentType,
    override val issuingStateCode: String,
) : MrzKey {

    override val mrzInformation: String
        get() {
            // Pads short numbers with '<' to 9 characters, e.g. "AB123" becomes "AB123<<<<";
            // longer numbers are kept whole, not cut.
            val paddedDocumentNumber = documentNumber.padEnd(9, '<')
            val formattedDateOfBirth = dateOfBirth.toYYMMDD()
            val formattedExpiryDate = expiryDate.toYYMMDD()
            // Check digits are Ints, so a value above 9 would add more than one character and
            // shift every later field.
            return "${paddedDocumentNumber}$documentNumberCheckDigit$formattedDateOfBirth${dateOfBirthCheckDigit}${formattedExpiryDate}${expiryDateCheckDigit}"
        }

    /**
     * fromJson parses dates with "yyyy-MM-dd'T'HH:mm:ss.SSS", so a map only round-trips if
     * toISO8601String writes that same form.
     */
    override fun toJson(): Map<String, Any> {
        return mapOf(
            "document_number" to documentNumber,
            "document_number_check_digit" to documentNumberCheckDigit,
            "date_of_birth" to dateOfBirth.toISO8601String(),
            "date_of_birth_check_digit" to dateOfBirthCheckDigit,
            "expiry_date" to expiryDate.toISO8601String(),
            "expiry_date_check_digit" to expiryDateCheckDigit,
            "issuing_state_code" to issuingStateCode,
            "document_type" to documentType.toString(),
        )
    }

    /**
     * Every constructor field takes part, so two keys match only when all eight values are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IcaoMrzKey) return false

        return other.documentNumber == documentNumber &&
            other.documentNumberCheckDigit == documentNumberCheckDigit &&
            other.dateOfBirth == dateOfBirth &&
            other.dateOfBirthCheckDigit == dateOfBirthCheckDigit &&
            other.expiryDate == expiryDate &&
            other.expiryDateCheckDigit == expiryDateCheckDigit &&
            other.issuingStateCode == issuingStateCode &&
            other.documentType == documentType
    }

    override fun hashCode(): Int {
        var result = documentNumber.hashCode()
        result = 31 * result + documentNumberCheckDigit
        result = 31 * result + dateOfBirth.hashCode()
        result = 31 * result + dateOfBirthCheckDigit
        result = 31 * result + expiryDate.hashCode()
        result = 31 * result + expiryDateCheckDigit
        result = 31 * result + documentType.hashCode()
        result = 31 * result + issuingStateCode.hashCode()
        // mrzInformation is built only from fields already hashed, so it keeps hashCode in line
        // with equals.
        result = 31 * result + mrzInformation.hashCode()
        return result
    }

    companion object {
        /**
         * Check digits must arrive as Int; a Long or Double value, or a missing key, makes the
         * cast throw.
         */
        fun fromJson(json: Map<String, Any>): IcaoMrzKey {
            return IcaoMrzKey(
                documentNumber = json["document_number"] as String,
                documentNumberCheckDigit = json["document_number_check_digit"] as Int,
                dateOfBirth = (json["date_of_birth"] as String).toDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS"),
                dateOfBirthCheckDigit = json["date_of_birth_check_digit"] as Int,
                expiryDate = (json["expiry_date"] as String).toDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS"),
                expiryDateCheckDigit = json["expiry_date_check_digit"] as Int,
                issuingStateCode = json["issuing_state_code"] as String,
                documentType = (json["document_type"] as String).toDocumentType(),
            )
        }
    }
}
