/*
 * Base for parsed MRZ data of one document type; each subclass supplies its JSON map and its
 * MrzKey, and instances are Java-serializable.
 */
package io.brarotix.packages.plugin.models.mrzResult

import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.mrz.mrzKey.MrzKey
import java.io.Serializable

abstract class MrzResult(
    val documentType: DocumentType
) : Serializable {
    abstract fun toJson(): Map<String, Any?>
    abstract fun toMrzKey(): MrzKey
    companion object {
        private const val serialVersionUID: Long = 615983L
    }
}
