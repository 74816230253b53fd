/*
 * Keeps a per-session queue of GPS events whose JSON payloads are stored encrypted through the
 * DAO. Events enter as pending and are claimed one at a time, then completed, retried or
 * dead-lettered. Each of those three transition methods throws unless exactly one row changed.
 * Rows whose payload cannot be decrypted or parsed, or whose event id does not match, are
 * dead-lettered when claimed and quarantined when scanned.
 */
package nl.obvinex.driverappgps.nativegps

class NativeGpsQueueRepository(
    private val dao: NativeGpsQueueDao,
    private val cipher: NativeGpsPayloadCipher
) {
    suspend fun enqueue(payload: NativeGpsEventPayload, sessionFingerprint: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        val encrypted = cipher.encrypt(payload.toJson().toByteArray(Charsets.UTF_8))
        // The fingerprint must be exactly 32 lowercase hex characters; encryption has already run
        // before this check.
        require(sessionFingerprint.matches(Regex("^[a-f0-9]{32}$"))) { "GPS_QUEUE_SESSION_FINGERPRINT_INVALID" }
        val inserted = dao.insert(
            NativeGpsQueueEntity(
                eventId = payload.eventId,
                sessionFingerprint = sessionFingerprint,
                encryptedPayload = encrypted,
                state = "pending",
                attempts = 0,
                nextAttemptAtMs = nowMs,
                createdAtMs = nowMs,
                lastReason = null
            )
        )
        // A DAO result of -1 is reported as false rather than thrown.
        return inserted != -1L
    }

    suspend fun claimNext(sessionFingerprint: String, nowMs: Long = System.currentTimeMillis()): ClaimedNativeGpsEvent? {
        // Loops so that an unreadable row is dead-lettered and the next claimable row is tried;
        // returns null once the DAO has none left.
        while (true) {
            val entity = dao.claimNext(nowMs, sessionFingerprint) ?: return null
            try {
                val payloadText = String(cipher.decrypt(entity.encryptedPayload), Charsets.UTF_8)
                val payload = NativeGpsEventPayload.fromJson(payloadText)
                // Rejects a payload whose embedded id differs from the row it is stored under.
                require(payload.eventId == entity.eventId) { "GPS_QUEUE_EVENT_ID_MISMATCH" }
                return ClaimedNativeGpsEvent(entity, payload)
            } catch (e: Exception) {
                dao.deadLetter(entity.eventId, "payload_decrypt_failed")
            }
        }
    }

    suspend fun recoverInFlight(sessionFingerprint: String, nowMs: Long = System.currentTimeMillis()): Int =
        dao.recoverInFlight(sessionFingerprint, nowMs)

    suspend fun complete(eventId: String) {
        require(dao.complete(eventId) == 1) { "GPS_QUEUE_COMPLETE_STATE_INVALID" }
    }

    suspend fun retry(eventId: String, reason: String, nextAttemptAtMs: Long) {
        require(dao.retry(eventId, nextAttemptAtMs, reason) == 1) { "GPS_QUEUE_RETRY_STATE_INVALID" }
    }

    suspend fun deadLetter(eventId: String, reason: String) {
        require(dao.deadLetter(eventId, reason) == 1) { "GPS_QUEUE_DEAD_LETTER_STATE_INVALID" }
    }

    suspend fun hasActiveSemanticEvent(
        sessionFingerprint: String,
        dealId: Long,
        phase: String,
        eventType: String
    ): Boolean {
        // Decrypts each active row of the matching session; rows from other sessions are skipped
        // before decryption by the short-circuit &&.
        return dao.activeEvents().any { entity ->
            entity.sessionFingerprint == sessionFingerprint && try {
                val payload = NativeGpsEventPayload.fromJson(
                    String(cipher.decrypt(entity.encryptedPayload), Charsets.UTF_8)
                )
                payload.dealId == dealId && payload.phase == phase && payload.eventType == eventType
            } catch (e: Exception) {
                // Quarantines the failing row as a side effect of this lookup and counts it as no
                // match.
                dao.quarantine(entity.eventId, "payload_decrypt_failed")
                false
            }
        }
    }

    suspend fun pendingCount(): Int = dao.pendingCount()
    suspend fun deadLetterCount(): Int = dao.deadLetterCount()
    suspend fun deadLetterAllActive(sessionFingerprint: String, reason: String): Int =
        dao.deadLetterAllActive(sessionFingerprint, reason)
    suspend fun clear() {
        dao.clear()
    }
}
