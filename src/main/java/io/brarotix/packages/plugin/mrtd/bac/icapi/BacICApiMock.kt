/*
 * Replays a fixed challenge and a single prepared authenticate exchange, so BAC can run without a
 * chip.
 */
package io.brarotix.packages.plugin.mrtd.bac.icapi

import io.brarotix.packages.plugin.extensions.ByteUtils.hexToBytes
import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString

class BacICApiMock : BacICApi {
    override suspend fun getChallenge(): ByteArray {
        // The same challenge bytes are returned on every call.
        return "4608F91988702212".hexToBytes()
    }

    override suspend fun externalAuthenticate(data: ByteArray): ByteArray {
        // Hex is compared uppercased, so only one exact command gets a reply and anything else
        // throws. The random values from DataUtil must therefore be fixed for a run to match.
        return when (data.toHexString().uppercase()) {
            "72C29C2371CC9BDB65B779B8E8D37B29ECC154AA56A8799FAE2F498F76ED92F25F1448EEA8AD90A7" -> {
                "46B9342A41396CD7386BF5803104D7CEDC122B9132139BAF2EEDC94EE178534F2F2D235D074D7449".hexToBytes()
            }
            else -> throw IllegalArgumentException("externalAuthenticate mock unknown")
        }
    }
}
