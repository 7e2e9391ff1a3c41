/*
 * MRZ parser failure for an MRZ value; it carries no message.
 */
package io.brarotix.packages.plugin.exceptions

class InvalidMrzValueException : MrzParserException()
