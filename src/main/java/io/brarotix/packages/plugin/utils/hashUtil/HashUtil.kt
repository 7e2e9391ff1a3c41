/*
 * Maps a digest algorithm OID string to a new MessageDigest for that algorithm; any id not listed
 * throws ParseDatagroupException.
 */
package io.brarotix.packages.plugin.utils.hashUtil

import io.brarotix.packages.plugin.exceptions.ParseDatagroupException
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import java.security.MessageDigest

internal object HashUtil {

    /**
     * Matching is exact string equality on the dotted id, and each call returns a new instance, so
     * callers never share digest state.
     */
    internal fun getMessageDigestByAlgorithmId(algorithmId: String): MessageDigest = when (algorithmId) {
        "1.3.14.3.2.26" -> MessageDigest.getInstance("SHA-1")
        // The NIST ids come from Bouncy Castle constants, compared through their dotted .id
        // string.
        NISTObjectIdentifiers.id_sha224.id -> MessageDigest.getInstance("SHA-224")
        NISTObjectIdentifiers.id_sha256.id -> MessageDigest.getInstance("SHA-256")
        NISTObjectIdentifiers.id_sha384.id -> MessageDigest.getInstance("SHA-384")
        NISTObjectIdentifiers.id_sha512.id -> MessageDigest.getInstance("SHA-512")
        "1.2.840.113549.2.2" -> MessageDigest.getInstance("MD2")
        "1.2.840.113549.2.5" -> MessageDigest.getInstance("MD5")
        else -> {
            // Unmatched ids throw rather than fall back to a default digest; the message includes
            // the id.
            throw ParseDatagroupException("Unknown message digest algorithm id: $algorithmId")
        }
    }
}
