/*
 * Persists a GPS access token, an optional refresh token, their expiries and a session fingerprint
 * in private shared preferences. Both tokens pass through the injected cipher and are stored as
 * Base64. save checks every input before writing anything, so a rejected call leaves the stored
 * values as they were. loadSession reads the values back, decrypts them and rebuilds a
 * NativeGpsStoredSession, wiping storage when no usable token remains. load narrows that result to
 * a NativeGpsToken only when the access part is valid; clearAccess drops just the access entries,
 * while clear removes all five keys.
 */
package nl.obvinex.driverappgps.nativegps

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.time.Instant

class NativeGpsTokenStore(
    context: Context,
    private val cipher: NativeGpsPayloadCipher = AndroidKeystorePayloadCipher(),
) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Saves without a refresh token, which also removes any refresh token stored earlier.
     */
    fun save(
        token: String,
        expiresAt: String,
        sessionFingerprint: String,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        save(
            token = token,
            expiresAt = expiresAt,
            refreshToken = null,
            refreshExpiresAt = null,
            sessionFingerprint = sessionFingerprint,
            nowMs = nowMs,
        )
    }

    fun save(
        token: String,
        expiresAt: String,
        refreshToken: String?,
        refreshExpiresAt: String?,
        sessionFingerprint: String,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // A failing require throws IllegalArgumentException with the code as its message before
        // any edit starts.
        require(token.startsWith("gpsv1.") && token.length <= 4096) { "GPS_NATIVE_TOKEN_INVALID" }
        require(sessionFingerprint.matches(Regex("^[a-f0-9]{32}$"))) { "GPS_NATIVE_SESSION_FINGERPRINT_INVALID" }
        // An unparseable expiry becomes -1, so the next check rejects it the same way it rejects a
        // past instant.
        val expiresAtMs = parseExpiry(expiresAt)
        require(expiresAtMs > nowMs) { "GPS_NATIVE_TOKEN_EXPIRED" }
        // A missing refresh expiry becomes 0, so a refresh token sent without an expiry fails the
        // check below.
        val refreshExpiresAtMs = refreshExpiresAt?.let(::parseExpiry) ?: 0L
        if (refreshToken != null) {
            require(refreshToken.startsWith("gpsr1.") && refreshToken.length <= 4096) {
                "GPS_NATIVE_REFRESH_INVALID"
            }
            require(refreshExpiresAtMs > nowMs) { "GPS_NATIVE_REFRESH_EXPIRED" }
        }
        preferences.edit()
            .putString(TOKEN, encrypt(token))
            .putLong(EXPIRES_AT, expiresAtMs)
            .putString(SESSION_FINGERPRINT, sessionFingerprint)
            .apply {
                if (refreshToken != null) {
                    putString(REFRESH_TOKEN, encrypt(refreshToken))
                    putLong(REFRESH_EXPIRES_AT, refreshExpiresAtMs)
                } else {
                    remove(REFRESH_TOKEN)
                    remove(REFRESH_EXPIRES_AT)
                }
            }
            .commit()
    }

    fun load(nowMs: Long = System.currentTimeMillis()): NativeGpsToken? {
        val session = loadSession(nowMs) ?: return null
        // A session kept alive only by its refresh token still returns null here.
        if (!session.accessValid(nowMs)) return null
        return NativeGpsToken(
            value = session.accessToken,
            expiresAtMs = session.accessExpiresAtMs,
            sessionFingerprint = session.sessionFingerprint,
        )
    }

    fun loadSession(nowMs: Long = System.currentTimeMillis()): NativeGpsStoredSession? {
        // An absent or malformed fingerprint returns null without clearing the stored tokens.
        val fingerprint = preferences.getString(SESSION_FINGERPRINT, null)
            ?.takeIf { it.matches(Regex("^[a-f0-9]{32}$")) }
            ?: return null
        val storedAccessExpiresAtMs = preferences.getLong(EXPIRES_AT, 0L)
        val refreshExpiresAtMs = preferences.getLong(REFRESH_EXPIRES_AT, 0L)
        // A value that fails to decrypt or lacks the expected prefix is treated as absent.
        val accessToken = decrypt(preferences.getString(TOKEN, null))
            ?.takeIf { it.startsWith("gpsv1.") }
        val refreshToken = decrypt(preferences.getString(REFRESH_TOKEN, null))
            ?.takeIf { it.startsWith("gpsr1.") }
        if (accessToken == null && refreshToken == null) {
            clear()
            return null
        }
        val session = NativeGpsStoredSession(
            accessToken = accessToken.orEmpty(),
            accessExpiresAtMs = storedAccessExpiresAtMs,
            refreshToken = refreshToken,
            refreshExpiresAtMs = refreshExpiresAtMs,
            sessionFingerprint = fingerprint,
        )
        // Storage is wiped when neither part is valid, so later calls find nothing and return null
        // at once.
        if (!session.accessValid(nowMs) && !session.refreshValid(nowMs)) {
            clear()
            return null
        }
        return session
    }

    /**
     * Reads only the fingerprint, with no decryption and no clearing.
     */
    fun storedSessionFingerprint(): String? =
        preferences.getString(SESSION_FINGERPRINT, null)
            ?.takeIf { it.matches(Regex("^[a-f0-9]{32}$")) }

    /**
     * Leaves the refresh token, its expiry and the fingerprint in place.
     */
    fun clearAccess() {
        preferences.edit().remove(TOKEN).remove(EXPIRES_AT).commit()
    }

    fun clear() {
        preferences.edit()
            .remove(TOKEN)
            .remove(EXPIRES_AT)
            .remove(REFRESH_TOKEN)
            .remove(REFRESH_EXPIRES_AT)
            .remove(SESSION_FINGERPRINT)
            .commit()
    }

    /**
     * Any RuntimeException from Instant.parse, including a parse failure, maps to -1.
     */
    private fun parseExpiry(raw: String): Long = try {
        Instant.parse(raw).toEpochMilli()
    } catch (e: RuntimeException) {
        -1L
    }

    private fun encrypt(value: String): String =
        Base64.encodeToString(cipher.encrypt(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    /**
     * A null or blank value, bad Base64 or a cipher exception each give null instead of throwing.
     */
    private fun decrypt(value: String?): String? {
        if (value.isNullOrBlank()) return null
        return try {
            cipher.decrypt(Base64.decode(value, Base64.NO_WRAP)).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    private companion object {
        const val PREFERENCES = "native_gps_auth_v1"
        const val TOKEN = "encrypted_token"
        const val EXPIRES_AT = "expires_at_ms"
        const val REFRESH_TOKEN = "encrypted_refresh_token"
        const val REFRESH_EXPIRES_AT = "refresh_expires_at_ms"
        const val SESSION_FINGERPRINT = "session_fingerprint"
    }
}
