/*
 * Fills a new array of len bytes from a freshly created SecureRandom on every call.
 */
package io.brarotix.packages.plugin.utils.dataUtil

import java.security.SecureRandom

class DataUtilImpl : DataUtil {
    override fun randomBytes(len: Int): ByteArray {
        val bytes = ByteArray(len)
        SecureRandom().nextBytes(bytes)
        return bytes
    }
}
