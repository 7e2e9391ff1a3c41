/*
 * Base type for mail failures; subclasses pass their message straight through.
 */
package io.brarotix.packages.plugin.exceptions

abstract class MailException(message: String) : Exception(message)
