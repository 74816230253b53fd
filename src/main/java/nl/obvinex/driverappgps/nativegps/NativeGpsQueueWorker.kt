/*
 * Sends queued GPS events through the transport one at a time and records each delivery's outcome,
 * with a mutex so that only one flush runs at a time. Each pass of the loop gets a usable session,
 * refreshing the token at most once per flush. When the session fingerprint differs from the
 * previous pass, it recovers in-flight entries for that session. It then claims one entry,
 * delivers it, and lets the policy choose complete, dead-letter, auth refresh or retry. The
 * outcome is stored through persistence or the queue and then published. The flush ends when there
 * is no usable session, nothing left to claim, or a retry has been scheduled.
 */
package nl.obvinex.driverappgps.nativegps

import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeGpsQueueWorker(
    private val queue: NativeGpsQueueRepository,
    private val tokenStore: NativeGpsTokenStore,
    private val transport: NativeGpsTransport,
    private val onSync: (NativeGpsSyncEvent) -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val authenticator: NativeGpsAuthenticator? = null,
    private val persistence: NativeGpsPersistence? = null
) {
    // Held for the whole flush, so a second caller waits instead of recovering or claiming the
    // same entries at the same time.
    private val flushMutex = Mutex()

    suspend fun flush() {
        flushMutex.withLock {
            // Starts as null, so recovery always runs on the first pass and then only when the
            // session changes.
            var lastSessionFingerprint: String? = null
            var authRefreshAttempted = false
            while (true) {
                val now = clock()
                val access = ensureAccess(now, allowRefresh = !authRefreshAttempted) ?: return
                // After one successful refresh, later passes call ensureAccess with allowRefresh
                // false, so an expired token ends the flush.
                if (access.refreshed) authRefreshAttempted = true
                val session = access.session
                val nextSession = session.sessionFingerprint
                if (lastSessionFingerprint != nextSession) {
                    queue.recoverInFlight(nextSession, now)
                }
                lastSessionFingerprint = nextSession

                // No claimable entry for this session ends the flush.
                val claimed = queue.claimNext(nextSession, now) ?: return
                val payload = claimed.payload
                var decision = NativeGpsQueuePolicy.classify(
                    result = transport.deliver(payload, session.accessToken),
                    expected = payload
                )
                // A second auth failure after a refresh in this flush is retried later instead of refreshing again.
                if (decision.action == NativeGpsQueueAction.REFRESH_AUTH && authRefreshAttempted) {
                    decision = NativeGpsQueueDecision(
                        action = NativeGpsQueueAction.RETRY,
                        reason = "http_401_after_refresh"
                    )
                }
                when (decision.action) {
                    NativeGpsQueueAction.COMPLETE, NativeGpsQueueAction.DEAD_LETTER ->
                        if (persistence != null) {
                            persistence.settle(payload, nextSession, decision, now)
                        } else if (decision.action == NativeGpsQueueAction.COMPLETE) {
                            queue.complete(payload.eventId)
                        } else {
                            queue.deadLetter(payload.eventId, decision.reason)
                        }
                    NativeGpsQueueAction.REFRESH_AUTH -> {
                        // The entry is rescheduled at the current time and the loop goes on, so
                        // the next pass asks ensureAccess for the session again.
                        tokenStore.clearAccess()
                        queue.retry(payload.eventId, decision.reason, clock())
                    }
                    NativeGpsQueueAction.RETRY -> {
                        // Exponential backoff, capped at MAX_RETRY_MS.
                        val backoffStep = claimed.entity.attempts.coerceAtMost(6)
                        val delay = (BASE_RETRY_MS * (1L shl backoffStep)).coerceAtMost(MAX_RETRY_MS)
                        queue.retry(
                            eventId = payload.eventId,
                            reason = decision.reason,
                            nextAttemptAtMs = clock() + if (decision.reason == "http_401_after_refresh") {
                                // A 401 after a refresh waits at least one minute, so 1 attempt,
                                // which would give 10 s, becomes 60 s.
                                delay.coerceAtLeast(AUTH_RETRY_MS)
                            } else {
                                delay
                            }
                        )
                    }
                }
                // Runs for every action, after the outcome has been stored.
                publishDecision(payload, decision)
                // A retry stops the flush; complete, dead-letter and refresh go on to the next
                // entry.
                if (decision.action == NativeGpsQueueAction.RETRY) return
            }
        }
    }

    private suspend fun publishDecision(
        payload: NativeGpsEventPayload,
        decision: NativeGpsQueueDecision
    ) {
        // The counts are read after settlement, so they already include this event's outcome.
        onSync(
            NativeGpsSyncEvent(
                eventId = payload.eventId,
                dealId = payload.dealId,
                eventType = payload.eventType,
                phase = payload.phase,
                timestamp = Instant.ofEpochMilli(payload.sampleTimestampMs).toString(),
                durable = decision.action == NativeGpsQueueAction.COMPLETE,
                decision = if (decision.action == NativeGpsQueueAction.COMPLETE) {
                    // Accepted events report the classifier's reason as decision. Other outcomes
                    // report the lowercased action name.
                    decision.reason
                } else {
                    decision.action.name.lowercase()
                },
                reason = decision.reason,
                pendingCount = queue.pendingCount(),
                deadLetterCount = queue.deadLetterCount()
            )
        )
    }

    // Returns null when there is no stored session, or when the token has expired and refresh is
    // disallowed. It also returns null when there is no refresh token or authenticator, when the
    // refresh fails, or when the result belongs to another session.
    private suspend fun ensureAccess(now: Long, allowRefresh: Boolean): NativeGpsAccess? {
        val session = tokenStore.loadSession(now) ?: return null
        if (session.accessValid(now)) return NativeGpsAccess(session, refreshed = false)
        if (!allowRefresh) return null
        val refreshToken = session.refreshToken ?: return null
        val authenticator = authenticator ?: return null
        val refreshed = authenticator.refresh(refreshToken) ?: return null
        // A refresh that returns a different fingerprint is rejected, so entries are never sent
        // under another session's token.
        if (refreshed.sessionFingerprint != session.sessionFingerprint) return null
        tokenStore.save(
            token = refreshed.token,
            expiresAt = refreshed.expiresAt,
            refreshToken = refreshed.refreshToken,
            refreshExpiresAt = refreshed.refreshExpiresAt,
            sessionFingerprint = refreshed.sessionFingerprint,
            nowMs = now
        )
        // The session is reloaded from the store after saving and used only if its access is
        // valid.
        val refreshedSession = tokenStore.loadSession(now)
            ?.takeIf { it.accessValid(now) }
            ?: return null
        return NativeGpsAccess(refreshedSession, refreshed = true)
    }

    private data class NativeGpsAccess(
        val session: NativeGpsStoredSession,
        val refreshed: Boolean
    )

    private companion object {
        /**
         * Base delay of 5 s, cap of 5 min, and a floor of 1 min for auth retries.
         */
        const val BASE_RETRY_MS = 5_000L
        const val MAX_RETRY_MS = 5L * 60L * 1_000L
        const val AUTH_RETRY_MS = 60L * 1_000L
    }
}
