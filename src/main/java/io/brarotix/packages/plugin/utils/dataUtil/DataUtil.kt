/*
 * Abstracts random byte generation so that a real source or a fixed source can be supplied.
 */
package io.brarotix.packages.plugin.utils.dataUtil

interface DataUtil {
    fun randomBytes(len: Int): ByteArray
}
