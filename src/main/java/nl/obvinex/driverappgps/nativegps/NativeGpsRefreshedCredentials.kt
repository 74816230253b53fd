/*
 * Bundles a token and refresh token with their expiries and session fingerprint.
 */
package nl.obvinex.driverappgps.nativegps

data class NativeGpsRefreshedCredentials(
    val token: String,
    val expiresAt: String,
    val refreshToken: String,
    val refreshExpiresAt: String,
    val sessionFingerprint: String,
)
