/*
 * This counter is 64 bits wide, wraps to zero past that width and serialises to 8 bytes.
 */
package io.brarotix.packages.plugin.mrtd.securemessage

internal class DesSendSequenceCounter(ssc: ByteArray) :
    SendSequenceCounter(ssc, 64)
