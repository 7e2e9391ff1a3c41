/*
 * Auth failure for a login attempt, carrying the message the caller supplies.
 */
package io.brarotix.packages.plugin.exceptions

class LoginFailedException(message: String) : AuthException(message)
