/*
 * Base type for person failures; subclasses pass their message straight through.
 */
package io.brarotix.packages.plugin.exceptions

abstract class PersonException(message: String) : Exception(message)
