/*
 * P1 values that choose how SELECT identifies the target file.
 */
package io.brarotix.packages.plugin.nfc.iso7816.apdu

enum class ISO7816_P1_SELECT(val value: Byte) {
    BY_ID (0x00),
    BY_EF_ID (0x02),
    BY_DF_NAME (0x04);
}
