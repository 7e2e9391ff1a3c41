/*
 * PACE information failure whose message appends hex forms of both byte arrays: "Pace Information
 * Error: <message> oid=<hex> domainParameter=<hex>".
 */
package io.brarotix.packages.plugin.exceptions

import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString

class PaceInformationException(message: String, oid: ByteArray, domainParameterValue: ByteArray) :
    Exception(
        "Pace Information Error: $message oid=${oid.toHexString()} domainParameter=${
            domainParameterValue.toHexString()
        }"
    )
