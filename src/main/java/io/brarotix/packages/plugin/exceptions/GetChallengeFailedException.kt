/*
 * Auth failure for fetching a challenge, carrying the message the caller supplies.
 */
package io.brarotix.packages.plugin.exceptions

class GetChallengeFailedException(message: String) : AuthException(message)
