/*
 * Parses a string back into a DocumentType; an unmatched string makes the !! throw a
 * NullPointerException.
 */
package io.brarotix.packages.plugin.models

object DocumentTypeExtension {
    // Case-insensitive match against DocumentType.toString(), e.g. "DocumentType.passport"
    fun String.toDocumentType(): DocumentType {
        return DocumentType.entries.firstOrNull {
            it.toString().lowercase() == this.lowercase()
        }!!
    }
}
