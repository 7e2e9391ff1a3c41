/*
 * Class byte values for commands; toByte returns the same byte as value.
 */
package io.brarotix.packages.plugin.nfc.iso7816.apdu

enum class ISO7816_CLA(val value: Byte) {
    NO_SM (0x00),
    SM_HEADER_AUTHN (0x0C),
    COMMAND_CHAINING (0x10);

    internal fun toByte(): Byte {
        return value
    }
}
