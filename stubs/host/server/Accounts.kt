// Stand-in for the servers' shared user store (part of the server stand-in, which stands in for servers that
// can't be had here): the accounts that onboarding registers, by organization user id, with the device's
// public key and the person's documents, and the tokens that Keycloak hands out for them.
package host.server

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object Accounts {
    /**
     * One registered person of one app. [documents] holds each document's scopedPersonData as the onboarding
     * stand-in answers it; [publicKey] is the Base64 X.509 key of the device that signs the challenges.
     */
    class Account(
        val organizationUserId: String,
        val appBundleId: String,
        @Volatile var publicKey: String,
        val documents: MutableList<Map<String, Any?>>,
        val emails: MutableList<String> = mutableListOf(),
    )

    private class Token(val userId: String, val expires: Instant)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val accessTokens = ConcurrentHashMap<String, Token>()
    private val refreshTokens = ConcurrentHashMap<String, Token>()
    private val random = SecureRandom()

    operator fun get(organizationUserId: String): Account? = accounts[organizationUserId]

    /** The account of the app that holds a document with this number, if one does. */
    fun byDocument(appBundleId: String, documentNumber: Any?): Account? = accounts.values.firstOrNull { account ->
        account.appBundleId == appBundleId && account.documents.any { it["documentNumber"] == documentNumber }
    }

    fun register(appBundleId: String, publicKey: String, document: Map<String, Any?>): Account =
        Account(UUID.randomUUID().toString(), appBundleId, publicKey, mutableListOf(document))
            .also { accounts[it.organizationUserId] = it }

    /** Removes the account and every token given for it. */
    fun remove(organizationUserId: String) {
        accounts.remove(organizationUserId)
        accessTokens.values.removeIf { it.userId == organizationUserId }
        refreshTokens.values.removeIf { it.userId == organizationUserId }
    }

    fun newAccessToken(organizationUserId: String, seconds: Long): String =
        newToken().also { accessTokens[it] = Token(organizationUserId, Instant.now().plusSeconds(seconds)) }

    fun newRefreshToken(organizationUserId: String, seconds: Long): String =
        newToken().also { refreshTokens[it] = Token(organizationUserId, Instant.now().plusSeconds(seconds)) }

    /** The account a refresh token was given for, and its seconds left, while it holds. */
    fun refreshTokenHolder(refreshToken: String): Pair<Account, Long>? = refreshTokens[refreshToken]
        ?.takeIf { it.expires.isAfter(Instant.now()) }
        ?.let { token -> accounts[token.userId]?.let { it to (token.expires.epochSecond - Instant.now().epochSecond) } }

    /** The account a request's bearer access token was given for, while the token holds. */
    fun userOf(accessToken: String?): Account? = accessToken?.let { accessTokens[it] }
        ?.takeIf { it.expires.isAfter(Instant.now()) }
        ?.let { accounts[it.userId] }

    private fun newToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
}
