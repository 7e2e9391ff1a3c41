/*
 * MRZ parser failure for the optional data; it carries no message.
 */
package io.brarotix.packages.plugin.exceptions

class InvalidOptionalDataException : MrzParserException()
