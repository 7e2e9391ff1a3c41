/*
 * Holds names, dates, check digits and codes parsed from an MRZ, with the document type chosen by
 * the caller. It exposes them either as an IcaoMrzKey or as a flat JSON map for output.
 */
package io.brarotix.packages.plugin.models.mrzResult

import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.mrz.mrzKey.IcaoMrzKey
import io.brarotix.packages.plugin.mrz.mrzKey.MrzKey
import io.brarotix.packages.plugin.utils.dateUtil.DateUtil.toISO8601String
import java.time.LocalDateTime

class MrzResultIcao(
    documentType: DocumentType,
    val givenNames: String?,
    val surname: String,
    val nationalityCountryCode: String,
    val dateOfBirth: LocalDateTime,
    val dateOfBirthCheckDigit: Int,
    val documentNumber: String,
    val documentNumberCheckDigit: Int,
    val expiryDate: LocalDateTime,
    val expiryDateCheckDigit: Int,
    val issuingStateCode: String,
    val sex: Sex,
    val nameTruncated: Boolean
) : MrzResult(documentType) {

    /**
     * Passes only the document number, the birth and expiry dates with their check digits, the
     * type and the issuing state; names, nationality and sex are left out.
     */
    override fun toMrzKey(): MrzKey {
        return IcaoMrzKey(
            documentNumber,
            documentNumberCheckDigit,
            dateOfBirth,
            dateOfBirthCheckDigit,
            expiryDate,
            expiryDateCheckDigit,
            documentType,
            issuingStateCode
        )
    }

    /**
     * Dates become ISO-8601 strings and sex becomes a lowercase string, and given_names may be
     * null. documentType uses its display name, e.g. DocumentType.passport.
     */
    override fun toJson(): Map<String, Any?> {
        return mapOf(
            "document_type" to documentType.toString(),
            "given_names" to givenNames,
            "surname" to surname,
            "nationality_country_code" to nationalityCountryCode,
            "date_of_birth" to dateOfBirth.toISO8601String(),
            "date_of_birth_check_digit" to dateOfBirthCheckDigit,
            "document_number" to documentNumber,
            "document_number_check_digit" to documentNumberCheckDigit,
            "expiry_date" to expiryDate.toISO8601String(),
            "expiry_date_check_digit" to expiryDateCheckDigit,
            "issuing_state_code" to issuingStateCode,
            "sex" to sex.toString().lowercase(),
            "name_truncated" to nameTruncated
        )
    }
}
