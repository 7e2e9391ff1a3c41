package io.brarotix.packages.plugin.models

import io.brarotix.packages.plugin.extensions.ByteUtils

/**
 * Four-byte big-endian counters that select the key purpose in the derivation.
 */
object IvMode {
    val encryption: ByteArray = ByteUtils.hexToBytes("00000001")

    val mac: ByteArray = ByteUtils.hexToBytes("00000002")

    val pace: ByteArray = ByteUtils.hexToBytes("00000003")

}
