// Stand-in for the Keycloak sign-in server (part of the server stand-in; a plain sign-in service): hands out
// a challenge per user, and a token only for that challenge signed (SHA256withECDSA) by the device key that
// onboarding registered; renews the access token on a refresh token.
package host.server

import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

object Keycloak : StandInServer.Handler {
    /** Lifetimes of the tokens handed out, in seconds. */
    @Volatile var accessTokenSeconds = 300L
    @Volatile var refreshTokenSeconds = 1800L

    private const val REALM = "/realms/example"
    private val challenges = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    override fun handle(request: StandInServer.Request): StandInServer.Response? = when {
        request.method == "GET" && request.path.startsWith("$REALM/challenge/") ->
            challenge(request.path.removePrefix("$REALM/challenge/"))
        request.method == "POST" && request.path == "$REALM/protocol/openid-connect/token" -> token(request.form())
        else -> null
    }

    /** A new challenge for the user, replacing any earlier one; given for any id, as sign-in reveals no accounts. */
    private fun challenge(userId: String): StandInServer.Response {
        val challenge = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        challenges[userId] = challenge
        return StandInServer.Response(200, challenge, "text/plain")
    }

    private fun token(form: Map<String, String>): StandInServer.Response = when (form["grant_type"]) {
        "password" -> {
            val userId = form["username"].orEmpty()
            val challenge = challenges.remove(userId)
            val account = Accounts[userId]
            when {
                account == null -> error(401, "invalid_grant", "Invalid user credentials")
                challenge == null -> error(400, "invalid_grant", "No challenge was requested")
                !signedBy(account.publicKey, challenge, form["signed_challenge"].orEmpty()) ->
                    error(401, "invalid_grant", "Invalid challenge signature")
                else -> tokens(userId, Accounts.newRefreshToken(userId, refreshTokenSeconds), refreshTokenSeconds)
            }
        }
        "refresh_token" -> Accounts.refreshTokenHolder(form["refresh_token"].orEmpty())
            ?.let { (account, secondsLeft) -> tokens(account.organizationUserId, form["refresh_token"]!!, secondsLeft) }
            ?: error(400, "invalid_grant", "Invalid refresh token")
        else -> error(400, "unsupported_grant_type", "Unsupported grant type")
    }

    /**
     * The access token is an opaque random string, unlike Keycloak's signed JWTs, and a refresh
     * returns the same refresh token with its seconds left, where Keycloak issues a new one.
     */
    private fun tokens(userId: String, refreshToken: String, refreshSeconds: Long) = StandInServer.json(
        200, mapOf(
            "access_token" to Accounts.newAccessToken(userId, accessTokenSeconds),
            "expires_in" to accessTokenSeconds,
            "refresh_token" to refreshToken,
            "refresh_expires_in" to refreshSeconds,
            "token_type" to "Bearer",
        )
    )

    private fun signedBy(publicKey: String, challenge: String, signature: String): Boolean = try {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(challenge.encodeToByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
    } catch (e: Exception) {
        false
    }

    private fun error(status: Int, error: String, description: String) =
        StandInServer.json(status, mapOf("error" to error, "error_description" to description))
}
