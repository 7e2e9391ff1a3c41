/*
 * Person failure for information missing from a document, with a caller-supplied message.
 */
package io.brarotix.packages.plugin.exceptions

class MissingInformationOnDocument(message: String) : PersonException(message)
