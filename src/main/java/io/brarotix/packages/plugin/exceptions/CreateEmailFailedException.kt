/*
 * Mail failure for creating an email, carrying the message the caller supplies.
 */
package io.brarotix.packages.plugin.exceptions

class CreateEmailFailedException(message: String) : MailException(message)
