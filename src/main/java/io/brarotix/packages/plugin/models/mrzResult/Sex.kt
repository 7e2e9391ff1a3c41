/*
 * The three sex values a parsed MRZ result can carry, including Unknown.
 */
package io.brarotix.packages.plugin.models.mrzResult

enum class Sex {
  Unknown,
  Male,
  Female
}
