/*
 * Reports NFC availability as enabled, disabled or not supported, as lowercase strings.
 */
package io.brarotix.packages.plugin.nfc

enum class NfcStatus {
    Enabled,
    Disabled,
    NotSupported,
    ;

    override fun toString(): String =
        when (this) {
            Enabled -> "enabled"
            Disabled -> "disabled"
            NotSupported -> "not_supported"
        }
}
