/*
 * Returns fixed byte arrays for lengths 8 and 16, so results repeat across runs. Any other length
 * throws IllegalArgumentException, so callers may only request those two sizes.
 */
package io.brarotix.packages.plugin.utils.dataUtil

import io.brarotix.packages.plugin.extensions.ByteUtils.hexToBytes

class DataUtilMock : DataUtil {
    override fun randomBytes(len: Int): ByteArray {
        return when (len) {
            8 -> "781723860C06C226".hexToBytes()
            16 -> "0B795240CB7049B01C19B33E32804F0B".hexToBytes()
            else -> throw IllegalArgumentException("randomBytes mock unknown")
        }
    }
}
