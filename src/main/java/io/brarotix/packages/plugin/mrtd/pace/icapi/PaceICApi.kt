package io.brarotix.packages.plugin.mrtd.pace.icapi

import org.bouncycastle.math.ec.ECCurve
import org.bouncycastle.math.ec.ECPoint

/**
 * Each step of the PACE exchange with the identity card is one call here, and callers are expected
 * to follow the order of set AT, nonce, key points and auth token.
 */
interface PaceICApi {

    /**
     * Sends the authentication template (MSE: Set AT) to the identity card.
     */
    suspend fun setAt(at:ByteArray)

    /**
     * Gives the identity card the terminal's public key and returns the identity card's public key.
     */
    suspend fun sendKeyPoints(curve: ECCurve, tPoint: ECPoint, tag: ByteArray, innerTag: ByteArray):ECPoint?

    /**
     * Verifies the MAC. If verification is successful, a MAC from the identity card is returned
     */
    suspend fun verifyAuthToken(value:ByteArray):ByteArray?

    /**
     * Requests the encrypted nonce from the identity card.
     */
    suspend fun getEncryptedNonce():ByteArray?
}
