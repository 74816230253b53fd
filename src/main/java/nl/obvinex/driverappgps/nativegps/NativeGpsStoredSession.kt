/*
 * Session tokens with their expiries: each is valid only while its expiry exceeds nowMs and it
 * carries the expected prefix; a null refresh token never is.
 */
package nl.obvinex.driverappgps.nativegps

data class NativeGpsStoredSession(
    val accessToken: String,
    val accessExpiresAtMs: Long,
    val refreshToken: String?,
    val refreshExpiresAtMs: Long,
    val sessionFingerprint: String,
) {
    fun accessValid(nowMs: Long): Boolean =
        accessExpiresAtMs > nowMs && accessToken.startsWith("gpsv1.")

    fun refreshValid(nowMs: Long): Boolean =
        refreshExpiresAtMs > nowMs && refreshToken?.startsWith("gpsr1.") == true
}
