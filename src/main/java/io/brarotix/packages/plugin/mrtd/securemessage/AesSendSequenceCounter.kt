/*
 * This counter is 128 bits wide, wraps to zero past that width and serialises to 16 bytes.
 */
package io.brarotix.packages.plugin.mrtd.securemessage

internal class AesSendSequenceCounter(ssc: ByteArray) :
    SendSequenceCounter(ssc, 128)
