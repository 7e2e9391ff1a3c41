/*
 * Person failure with a fixed message saying the document has expired.
 */
package io.brarotix.packages.plugin.exceptions

class DocumentExpiredException :
    PersonException("The document is expired, person has to onboard with different document")
