/*
 * Person failure for an invalid document; null codes add nothing, and listOf("A") appends "Error
 * codes: [A]".
 */
package io.brarotix.packages.plugin.exceptions

class DocumentInvalidException(errorCodes: List<String>?) :
    PersonException("The document is invalid, person has to onboard with different document. " + if(errorCodes != null) "Error codes: $errorCodes" else "")
