/*
 * Reports failed email verification; MailException handlers also catch it.
 */
package io.brarotix.packages.plugin.exceptions

internal class VerifyEmailFailedException(message: String) : MailException(message)
