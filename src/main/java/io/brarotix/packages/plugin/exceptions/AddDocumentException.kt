/*
 * Person failure for adding a document, carrying the message the caller supplies.
 */
package io.brarotix.packages.plugin.exceptions

class AddDocumentException(message: String) : PersonException(message)
