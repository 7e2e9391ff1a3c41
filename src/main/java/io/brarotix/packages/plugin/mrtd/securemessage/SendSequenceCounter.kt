package io.brarotix.packages.plugin.mrtd.securemessage

import io.brarotix.packages.plugin.extensions.ByteUtils.hexToBytes
import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString
import java.math.BigInteger

/*** Denoted in standard as `SSC`
 - The first command sent to the card (e.g. GET CHALLENGE)
 `SSC = RND.ICC || RND.IFD,`
 - For each command sent to the card the send sequence counter (SSC) is incremented.
 - In case an overflow would occur (e.g. SSC would be 0xFF .. F16 ), the SSC shall be set to '0'.
 */
internal open class SendSequenceCounter constructor(ssc: ByteArray, private val bitSize: Int) {
    private var _ssc: BigInteger

    init {
        // The value is read as unsigned hex, so a leading 0x80 byte stays positive and its bit
        // length does not include a sign bit.
        val bigInt = BigInteger(ssc.toHexString(), 16)
        require(bigInt.bitLength() <= bitSize) { "Bit size of provided argument $ssc is greater than argument $bitSize" }
        _ssc = bigInt
    }

    /**
     * Increments the counter, wrapping to zero once it exceeds [bitSize] bits.
     *
     * Denoted in standard as function `Increment`
     */
    fun increment() {
        // For example, with bitSize 64, 0xFF..FF plus one has bit length 65 and is reset to 0.
        _ssc = _ssc.add(BigInteger.ONE)
        if (_ssc.bitLength() > bitSize) {
            _ssc = BigInteger.ZERO
        }
    }

    fun toBytes(): ByteArray {
        // The hex string is left-padded to bitSize / 4 digits, so the output is always bitSize / 8
        // bytes. For example, 64 bits gives 16 digits and 8 bytes.
        val sscHex = _ssc.toString(16).padStart(bitSize / 4, '0')
        return sscHex.hexToBytes()
    }
}
