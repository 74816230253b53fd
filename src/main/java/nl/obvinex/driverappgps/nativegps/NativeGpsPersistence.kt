/*
 * Saves GPS decision state together with queue changes in one Room transaction, so the two tables
 * change as a unit. persistTransition saves the state list and enqueues the payload unless an
 * equal active event already exists for the session. settle first applies the acknowledgement to
 * the in-memory NativeGpsDecisionEngine, then completes or dead-letters the event and saves the
 * engine's new snapshot.
 */
package nl.obvinex.driverappgps.nativegps

import androidx.room.withTransaction

class NativeGpsPersistence(
  private val database: NativeGpsQueueDatabase,
  private val queue: NativeGpsQueueRepository,
  private val state: NativeGpsStateRepository,
) {
  suspend fun persistTransition(
    states: List<NativeGpsPersistedState>,
    sessionFingerprint: String,
    payload: NativeGpsEventPayload,
    nowMs: Long = System.currentTimeMillis(),
  ) {
    database.withTransaction {
      state.save(states, sessionFingerprint, nowMs)
      // An active event with the same session, deal, phase and event type counts as already
      // queued, so only the state save is kept.
      if (queue.hasActiveSemanticEvent(sessionFingerprint, payload.dealId, payload.phase, payload.eventType)) {
        return@withTransaction
      }
      // A false result from enqueue makes check throw, which rolls back the state save as well.
      check(queue.enqueue(payload, sessionFingerprint, nowMs)) { "GPS_QUEUE_EVENT_ID_COLLISION" }
    }
  }

  suspend fun settle(
    payload: NativeGpsEventPayload,
    sessionFingerprint: String,
    decision: NativeGpsQueueDecision,
    nowMs: Long = System.currentTimeMillis(),
  ) {
    val memorySnapshot = NativeGpsDecisionEngine.snapshot()
    // The flag is true only for COMPLETE. RETRY or REFRESH_AUTH still reach applyAck with false,
    // then the else branch throws inside the transaction, so memory is restored and the error is
    // rethrown.
    NativeGpsDecisionEngine.applyAck(payload.dealId, payload.phase, payload.eventType, decision.action == NativeGpsQueueAction.COMPLETE)
    try {
      database.withTransaction {
        when (decision.action) {
          NativeGpsQueueAction.COMPLETE -> queue.complete(payload.eventId)
          NativeGpsQueueAction.DEAD_LETTER -> queue.deadLetter(payload.eventId, decision.reason)
          else -> error("GPS_QUEUE_SETTLE_INVALID")
        }
        state.save(NativeGpsDecisionEngine.snapshot(), sessionFingerprint, nowMs)
      }
    } catch (error: Throwable) {
      // Roll the in-memory decision state back when persisting fails.
      NativeGpsDecisionEngine.restoreMemory(memorySnapshot)
      throw error
    }
  }
}
