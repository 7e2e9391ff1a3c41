/*
 * Person failure for onboarding a user, carrying the message the caller supplies.
 */
package io.brarotix.packages.plugin.exceptions

class OnboardUserException(message: String) : PersonException(message)
