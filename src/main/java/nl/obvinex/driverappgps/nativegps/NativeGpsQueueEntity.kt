/*
 * Holds one queued GPS event record: its id, session fingerprint, encrypted payload bytes, state,
 * attempt count, scheduling times and last reason. Equality and hashing are written by hand
 * because the payload is a ByteArray.
 */
package nl.obvinex.driverappgps.nativegps

data class NativeGpsQueueEntity(
    val eventId: String,
    val sessionFingerprint: String,
    val encryptedPayload: ByteArray,
    val state: String,
    val attempts: Int,
    val nextAttemptAtMs: Long,
    val createdAtMs: Long,
    val lastReason: String?,
) {
    /**
     * Payload arrays compare by reference, so two entities are equal only when they share the same
     * array instance; copies holding identical bytes are not equal.
     */
    override fun equals(other: Any?): Boolean =
        other is NativeGpsQueueEntity &&
            eventId == other.eventId &&
            sessionFingerprint == other.sessionFingerprint &&
            encryptedPayload === other.encryptedPayload &&
            state == other.state &&
            attempts == other.attempts &&
            nextAttemptAtMs == other.nextAttemptAtMs &&
            createdAtMs == other.createdAtMs &&
            lastReason == other.lastReason

    override fun hashCode(): Int {
        var result = eventId.hashCode()
        result = 31 * result + sessionFingerprint.hashCode()
        // Hashes the payload by content; equal entities share one array, so they always hash
        // alike.
        result = 31 * result + encryptedPayload.contentHashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + attempts
        result = 31 * result + nextAttemptAtMs.hashCode()
        result = 31 * result + createdAtMs.hashCode()
        result = 31 * result + (lastReason?.hashCode() ?: 0)
        return result
    }
}
