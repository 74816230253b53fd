package nl.obvinex.driverappgps.nativegps

/**
 * The generated equals compares encryptedState by reference, not by its byte content.
 */
data class NativeGpsStateEntity(
    val stateKey: String,
    val sessionFingerprint: String,
    val encryptedState: ByteArray,
    val updatedAtMs: Long,
)
