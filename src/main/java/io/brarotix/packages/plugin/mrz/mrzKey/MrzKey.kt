/*
 * Common shape shared by document keys: document type, issuing state, MRZ text, and map
 * serialization.
 */
package io.brarotix.packages.plugin.mrz.mrzKey

import io.brarotix.packages.plugin.models.DocumentType

interface MrzKey {
    val documentType: DocumentType

    val issuingStateCode: String

    val mrzInformation: String

    fun toJson(): Map<String, Any>
}
