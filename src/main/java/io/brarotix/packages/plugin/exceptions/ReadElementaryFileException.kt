/*
 * Wraps elementary-file read failures and appends the hex type of each available TLV to the
 * message.
 */
package io.brarotix.packages.plugin.exceptions

import io.brarotix.packages.plugin.crypto.tlv.Tlv
import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString

/**
 * A null list renders as "availableTlvs=[null]" and an empty list as "availableTlvs=[]".
 */
internal class ReadElementaryFileException(message: String, availableTlvs: List<Tlv>? = null) :
    Exception(
        "Read Elementary File Error: $message " +
                "availableTlvs=[${availableTlvs?.joinToString(", ") { tlv -> tlv.type.toHexString() }}]"
    )
