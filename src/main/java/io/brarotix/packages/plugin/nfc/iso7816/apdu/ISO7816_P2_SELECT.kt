/*
 * P2 values for SELECT; the select calls in ICApi all use FILE_CONTROL_INFORMATION.
 */
package io.brarotix.packages.plugin.nfc.iso7816.apdu

enum class ISO7816_P2_SELECT(val value: Byte) {
    FIRST_RECORD (0x00),
    FILE_CONTROL_INFORMATION (0x0C);
}
