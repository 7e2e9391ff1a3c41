/*
 * Immutable snapshot of progress with failure, user-error and completion flags.
 */
package io.brarotix.packages.plugin.nfc.ui

data class ProgressState(
    val progress: Int,
    val failed: Boolean,
    val userError: Boolean,
    val done: Boolean
)
