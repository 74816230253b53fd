/*
 * Pairs an access token value with its epoch-millisecond expiry and session fingerprint.
 */
package nl.obvinex.driverappgps.nativegps

data class NativeGpsToken(
    val value: String,
    val expiresAtMs: Long,
    val sessionFingerprint: String,
)
