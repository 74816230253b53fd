/*
 * Room data access for native_gps_events, where each row is a queued event with a status of
 * pending, retry, in_flight, quarantined or dead_letter, and is deleted on completion. Each update
 * touches only rows whose status is listed in its WHERE clause and returns the changed-row count,
 * so a zero tells the caller no transition happened. claimNext pairs the ordered nextPending query
 * with markInFlight to take one due event for a session.
 */
package nl.obvinex.driverappgps.nativegps

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NativeGpsQueueDao {
  /**
   * ABORT makes a conflicting row throw rather than being replaced or skipped.
   */
  @Insert(onConflict = OnConflictStrategy.ABORT)
  suspend fun insert(entity: NativeGpsQueueEntity): Long

  @Query(
    """
    SELECT * FROM native_gps_events
    WHERE sessionFingerprint = :sessionFingerprint AND status IN ('pending','retry')
      AND nextAttemptAtMs <= :nowMs
    ORDER BY occurredAtMs, dealId, phase, eventId
    LIMIT 1
    """,
  )
  /**
   * Returns the oldest due pending or retry event of the session. Deal, phase and event id break
   * ties, so the order is stable.
   */
  suspend fun nextPending(nowMs: Long, sessionFingerprint: String): NativeGpsQueueEntity?

  // Keeps picking the next pending event until one is successfully marked in flight.
  suspend fun claimNext(nowMs: Long, sessionFingerprint: String): NativeGpsQueueEntity? {
    while (true) {
      val candidate = nextPending(nowMs, sessionFingerprint) ?: return null
      // 1 means this call moved the row to in_flight. 0 means something else changed its status
      // first, so the loop asks for the next candidate until none is due.
      if (markInFlight(candidate.eventId) == 1) {
        return candidate.copy(state = "in_flight")
      }
    }
  }

  @Query("SELECT * FROM native_gps_events WHERE eventId = :eventId LIMIT 1")
  suspend fun find(eventId: String): NativeGpsQueueEntity?

  @Query("SELECT * FROM native_gps_events WHERE status IN ('pending','in_flight','retry') ORDER BY occurredAtMs, dealId, phase")
  suspend fun activeEvents(): List<NativeGpsQueueEntity>

  /**
   * Only pending or retry rows can be claimed, so a row already in_flight returns 0.
   */
  @Query("UPDATE native_gps_events SET status = 'in_flight' WHERE eventId = :eventId AND status IN ('pending','retry')")
  suspend fun markInFlight(eventId: String): Int

  @Query("UPDATE native_gps_events SET status = 'retry', attemptCount = attemptCount + 1, nextAttemptAtMs = :nextAttemptAtMs, lastDecision = :reason WHERE eventId = :eventId AND status IN ('pending','in_flight','retry')")
  suspend fun retry(eventId: String, nextAttemptAtMs: Long, reason: String): Int

  /**
   * In-flight rows are excluded here, unlike retry and deadLetter.
   */
  @Query("UPDATE native_gps_events SET status = 'quarantined', lastDecision = :reason WHERE eventId = :eventId AND status IN ('pending','retry')")
  suspend fun quarantine(eventId: String, reason: String): Int

  @Query("DELETE FROM native_gps_events WHERE eventId = :eventId AND status IN ('pending','in_flight','retry')")
  suspend fun complete(eventId: String): Int

  @Query("UPDATE native_gps_events SET status = 'dead_letter', lastDecision = :reason WHERE eventId = :eventId AND status IN ('pending','in_flight','retry','quarantined')")
  suspend fun deadLetter(eventId: String, reason: String): Int

  /**
   * Limited to one session, and moves quarantined rows as well as pending, in_flight and retry.
   */
  @Query("UPDATE native_gps_events SET status = 'dead_letter', lastDecision = :reason WHERE sessionFingerprint = :sessionFingerprint AND status IN ('pending','in_flight','retry','quarantined')")
  suspend fun deadLetterAllActive(sessionFingerprint: String, reason: String): Int

  /**
   * Returns rows left in_flight to pending and makes them due at nowMs, so nextPending can pick
   * them up again.
   */
  @Query("UPDATE native_gps_events SET status = 'pending', nextAttemptAtMs = :nowMs, lastDecision = 'recovered_after_restart' WHERE sessionFingerprint = :sessionFingerprint AND status = 'in_flight'")
  suspend fun recoverInFlight(sessionFingerprint: String, nowMs: Long): Int

  /**
   * Counts across all sessions, with no fingerprint filter, as does deadLetterCount.
   */
  @Query("SELECT COUNT(*) FROM native_gps_events WHERE status IN ('pending','in_flight','retry')")
  suspend fun pendingCount(): Int

  @Query("SELECT COUNT(*) FROM native_gps_events WHERE status = 'dead_letter'")
  suspend fun deadLetterCount(): Int

  @Query("DELETE FROM native_gps_events")
  suspend fun clear()
}
