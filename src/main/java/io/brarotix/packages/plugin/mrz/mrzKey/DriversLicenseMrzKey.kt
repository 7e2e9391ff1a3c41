/*
 * Key for a driver's license, built from a raw MRZ string and an issuing state code, and
 * round-tripped through a map with snake_case keys.
 */
package io.brarotix.packages.plugin.mrz.mrzKey

import io.brarotix.packages.plugin.models.DocumentType

class DriversLicenseMrzKey(
    val mrzCode: String,
    override val issuingStateCode: String,
) : MrzKey {

    /**
     * Takes the 28 characters at indexes 1 to 28, skipping the first one; a code shorter than 29
     * characters throws StringIndexOutOfBoundsException.
     */
    override val mrzInformation: String
        get() = mrzCode.substring(startIndex = 1, endIndex = 29)

    override val documentType: DocumentType
        get() = DocumentType.DriversLicense

    override fun toJson(): Map<String, Any> {
        return mapOf(
            "mrz_code" to mrzCode,
            "issuing_state_code" to issuingStateCode,
            "document_type" to documentType.toString(),
        )
    }

    /**
     * Only mrzCode and issuingStateCode are compared; the other properties derive from mrzCode or
     * are constant.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DriversLicenseMrzKey) return false

        return other.mrzCode == mrzCode &&
            other.issuingStateCode == issuingStateCode
    }

    /**
     * Also mixes in mrzInformation, so hashing a short mrzCode throws just as reading that
     * property does.
     */
    override fun hashCode(): Int {
        var result = mrzCode.hashCode()
        result = 31 * result + issuingStateCode.hashCode()
        result = 31 * result + mrzInformation.hashCode()
        result = 31 * result + documentType.hashCode()
        return result
    }

    companion object {
        /**
         * Each value must be present and a String, otherwise the cast throws.
         */
        fun fromJson(json: Map<String, Any>): DriversLicenseMrzKey {
            return DriversLicenseMrzKey(
                mrzCode = json["mrz_code"] as String,
                issuingStateCode = json["issuing_state_code"] as String,
            )
        }
    }
}
