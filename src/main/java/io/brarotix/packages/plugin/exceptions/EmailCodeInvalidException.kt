/*
 * Mail failure with a fixed message saying the entered code is invalid.
 */
package io.brarotix.packages.plugin.exceptions

class EmailCodeInvalidException : MailException("The code is invalid")
