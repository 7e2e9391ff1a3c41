/*
 * MRZ parser failure for the MRZ input; it carries no message.
 */
package io.brarotix.packages.plugin.exceptions

class InvalidMrzInputException : MrzParserException()
