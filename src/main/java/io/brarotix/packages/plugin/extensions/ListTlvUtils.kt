/*
 * Looks up a TLV entry by its type bytes in a list, either requiring the entry or allowing it to
 * be absent.
 */
package io.brarotix.packages.plugin.extensions

import io.brarotix.packages.plugin.crypto.tlv.Tlv
import io.brarotix.packages.plugin.exceptions.ReadElementaryFileException
import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString

object ListTlvUtils {

    internal fun List<Tlv>.findType(type: ByteArray, allowMissing: Boolean = false): Tlv? {
        val found = this.firstOrNull { it.type.contentEquals(type) }
        if (!allowMissing) {
            // The message lambda runs only when found is null, so a missing type throws
            // ReadElementaryFileException; with allowMissing set, null is returned instead.
            requireNotNull(found) {
                throw ReadElementaryFileException("Could not find type ${type.toHexString()}", this)
            }
        }
        return found
    }
}
