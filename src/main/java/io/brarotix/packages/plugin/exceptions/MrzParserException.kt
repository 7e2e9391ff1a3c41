/*
 * Base type for MRZ parser failures; it sets no message, so callers tell failures apart by
 * subclass type.
 */
package io.brarotix.packages.plugin.exceptions

abstract class MrzParserException : Exception()
