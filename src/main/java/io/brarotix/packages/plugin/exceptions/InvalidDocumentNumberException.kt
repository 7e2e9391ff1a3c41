/*
 * MRZ parser failure for the document number; it carries no message.
 */
package io.brarotix.packages.plugin.exceptions

class InvalidDocumentNumberException : MrzParserException()
