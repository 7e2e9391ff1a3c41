/*
 * MRZ parser failure for the date of birth; it carries no message.
 */
package io.brarotix.packages.plugin.exceptions

class InvalidDateOfBirthException : MrzParserException()
