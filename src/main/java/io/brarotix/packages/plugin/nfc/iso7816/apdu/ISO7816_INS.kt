/*
 * Instruction byte values; those above 0x7F need toByte because Kotlin Byte literals are signed.
 */
package io.brarotix.packages.plugin.nfc.iso7816.apdu

enum class ISO7816_INS(val value: Byte) {
    GET_CHALLENGE (0x84.toByte()),
    EXTERNAL_AUTHENTICATE (0x82.toByte()),
    GENERAL_AUTHENTICATE (0x86.toByte()),
    READ_BINARY (0xB0.toByte()),
    SELECT_FILE (0xA4.toByte()),
    MANAGE_SECURITY_ENV (0x22);
}
