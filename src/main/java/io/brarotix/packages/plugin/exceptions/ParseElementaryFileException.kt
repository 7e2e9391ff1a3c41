/*
 * Elementary-file read failure whose message ends with the data as hex; it extends Exception
 * directly, so NfcException handlers miss it.
 */
package io.brarotix.packages.plugin.exceptions

import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString

class ParseElementaryFileException(message: String, data: ByteArray) : java.lang.Exception(
    "Read Elementary File Error: $message data=${
        data.toHexString()
    }"
)
