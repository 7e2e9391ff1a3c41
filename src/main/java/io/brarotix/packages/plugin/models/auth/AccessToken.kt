/*
 * Holds an access token and a refresh token with absolute UTC expiry times. They are built from a
 * token response map and checked for expiry before use.
 */
package io.brarotix.packages.plugin.models.auth

import io.brarotix.packages.plugin.utils.dateUtil.DateUtil.toISO8601String
import java.time.LocalDateTime
import java.time.ZoneOffset

data class AccessToken(
    var token: String,
    var exp: LocalDateTime,
    val refreshToken: String,
    val refreshExp: LocalDateTime
) {
    companion object {
        /**
         * Turns the relative expires_in and refresh_expires_in seconds into absolute UTC times at
         * parse time; each value must be an Int, or the cast throws.
         */
        fun fromJson(json: Map<String, Any>): AccessToken {
            val token = json["access_token"] as String
            val exp = LocalDateTime.now(ZoneOffset.UTC).plusSeconds((json["expires_in"] as Int).toLong())
            val refreshToken = json["refresh_token"] as String
            val refreshExp =
                LocalDateTime.now(ZoneOffset.UTC).plusSeconds((json["refresh_expires_in"] as Int).toLong())
            return AccessToken(
                token = token,
                exp = exp,
                refreshToken = refreshToken,
                refreshExp = refreshExp
            )
        }
    }

    fun getTokenExpired(): Boolean {
        // Counts a token as expired one minute early, e.g. an exp of 12:00:30 reads as expired
        // from 11:59:30 on.
        return exp.isBefore(LocalDateTime.now(ZoneOffset.UTC).plusMinutes(1))
    }

    fun getRefreshTokenExpired(): Boolean {
        return refreshExp.isBefore(LocalDateTime.now(ZoneOffset.UTC).plusMinutes(1))
    }

    /**
     * Writes the expiry fields as ISO-8601 timestamps, not as second counts.
     */
    fun toJson(): Map<String, Any> {
        return mapOf(
            "access_token" to token,
            "expires_in" to exp.toISO8601String(),
            "refresh_token" to refreshToken,
            "refresh_expires_in" to refreshExp.toISO8601String()
        )
    }
}
