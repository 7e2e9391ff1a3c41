/*
 * Keeps a driver's license MRZ as its raw string and derives the issuing state from it for the
 * key.
 */
package io.brarotix.packages.plugin.models.mrzResult

import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.mrz.mrzKey.DriversLicenseMrzKey
import io.brarotix.packages.plugin.mrz.mrzKey.MrzKey

class MrzResultDriversLicense(
    val mrzCode: String
) : MrzResult(DocumentType.DriversLicense) {

    val issuingStateCode: String
        get() = mrzCode.substring(2..4)

    override fun toMrzKey(): MrzKey {
        return DriversLicenseMrzKey(
            mrzCode,
            issuingStateCode
        )
    }

    override fun toJson(): Map<String, Any?> {
        return mapOf(
            "document_type" to documentType.toString(), "mrz_code" to mrzCode
        )
    }
}
