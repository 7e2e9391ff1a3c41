/*
 * Base type for authentication failures; subclasses pass their message straight through.
 */
package io.brarotix.packages.plugin.exceptions

abstract class AuthException(message: String) : Exception(message)
