/*
 * Selects which century rule yymmddToDateTime applies to a two-digit year.
 */
package io.brarotix.packages.plugin.utils.dateUtil

internal enum class DateKind { ExpiryDate, DateOfBirth }
