/*
 * Base class for card-specific passive authentication. Subclasses implement validateCard by
 * calling validateDatagroup for each data group, which fetches the stored hash from the card's
 * EF.SOD and compares it with a digest of the read bytes.
 */
package io.brarotix.packages.plugin.mrtd.passiveAuthentication

import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import java.security.MessageDigest
import java.util.Arrays

/**
 * Passive Authentication for a [MrtdCard].
 * @param mrtdCard, the mrtd card to authenticate it.
 */
abstract class PassiveAuthenticator(val mrtdCard: MrtdCard) {

    internal fun compareHashes(md: MessageDigest, bytes: ByteArray?, hashFromSod: ByteArray?): Boolean {
        // Both null counts as a match, and missing bytes against a stored hash fails. When bytes
        // exist but the stored hash is null, Arrays.equals returns false.
        return if (bytes == null && hashFromSod == null) true else if (bytes == null) false else {
            val hashFromBytes = md.digest(bytes)
            Arrays.equals(hashFromBytes, hashFromSod)
        }
    }

    protected fun validateDatagroup(dataGroupNumber: Int, dataGroupValue: ByteArray?): Boolean {
        val efSod = mrtdCard.efSod
        // Requires efSod to be non-null; otherwise the !! throws NullPointerException.
        val hashes = efSod!!.datagroupHashes
        val hashFromSod = hashes[dataGroupNumber]
        return compareHashes(efSod.datagroupHashesDigestAlgorithm, dataGroupValue, hashFromSod)
    }

    abstract fun validateCard(): PassiveAuthenticationResult
}
