/*
 * Reports a failed ticket-bundle retract, extending Exception with caller text.
 */
package io.brarotix.packages.plugin.exceptions

internal class TicketBundleRetractFailedException(message: String) : Exception(message)
