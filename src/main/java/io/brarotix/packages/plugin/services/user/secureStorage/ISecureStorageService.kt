/*
 * Defines string key-value storage with check, write, read and delete by key.
 */
package io.brarotix.packages.plugin.services.user.secureStorage

internal interface ISecureStorageService {
    fun containsKey(key: String): Boolean

    fun write(key: String, value: String)

    fun read(key: String): String

    fun delete(key: String)
}
