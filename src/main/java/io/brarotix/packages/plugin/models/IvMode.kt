/*
 * Holds fixed byte arrays for the encryption, MAC and PACE modes, each decoded once from a hex
 * string.
 */
package io.brarotix.packages.plugin.models

import io.brarotix.packages.plugin.extensions.ByteUtils.hexToBytes

object IvMode {
    val encryption: ByteArray = "00000001".hexToBytes()

    val mac: ByteArray = "00000002".hexToBytes()

    val pace: ByteArray = "00000003".hexToBytes()

}
