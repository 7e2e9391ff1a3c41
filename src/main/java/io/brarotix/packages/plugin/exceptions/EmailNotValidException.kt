/*
 * Person failure with a fixed message for an email that fails validation.
 */
package io.brarotix.packages.plugin.exceptions

class EmailNotValidException : PersonException("The email isn't valid, it must be RFC 5322 compliant")
