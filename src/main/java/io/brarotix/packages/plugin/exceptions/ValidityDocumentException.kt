/*
 * Reports a document validity problem as a PersonException with caller text.
 */
package io.brarotix.packages.plugin.exceptions

internal class ValidityDocumentException(message: String) : PersonException(message)
