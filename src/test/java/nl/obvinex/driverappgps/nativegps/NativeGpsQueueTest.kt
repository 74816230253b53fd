/*
 * Runs the queue worker, queue repository, state repository and persistence against an in-memory
 * Room database with PlainTestCipher. The transport answers from the answers deque and falls back
 * to 503. The worker reads the mutable clock through a lambda, and every sync callback is recorded
 * in synced as "decision:reason". The tests cover backoff, the 401 refresh rule, dead-lettering of
 * unreadable rows and all-or-nothing persistence of states with their event.
 */
package nl.obvinex.driverappgps.nativegps

import androidx.room.Room
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The queue worker, repository and persistence on an in-memory database. */
@RunWith(RobolectricTestRunner::class)
class NativeGpsQueueTest {
    private val fingerprint = "0123456789abcdef0123456789abcdef"
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), NativeGpsQueueDatabase::class.java).build()
    private val queue = NativeGpsQueueRepository(database.queue(), PlainTestCipher)
    private val states = NativeGpsStateRepository(database.state(), PlainTestCipher)
    private val persistence = NativeGpsPersistence(database, queue, states)
    private val tokens = NativeGpsTokenStore(RuntimeEnvironment.getApplication(), PlainTestCipher)
    private var clock = System.currentTimeMillis()
    private val answers = ArrayDeque<NativeGpsTransportResult>()
    private val synced = mutableListOf<String>()
    private val refreshes = mutableListOf<String>()

    private val transport = object : NativeGpsTransport {
        // Any delivery without a scripted answer gets 503, a retryable failure, so unscripted
        // flushes never complete a row.
        override suspend fun deliver(payload: NativeGpsEventPayload, token: String) = answers.removeFirstOrNull() ?: NativeGpsTransportResult(503, "")
    }
    private val authenticator = object : NativeGpsAuthenticator {
        // Records each refresh token it receives and returns credentials valid for one hour from
        // the current clock, under the same fingerprint.
        override suspend fun refresh(refreshToken: String): NativeGpsRefreshedCredentials {
            refreshes += refreshToken
            val later = Instant.ofEpochMilli(clock + 3_600_000L).toString()
            return NativeGpsRefreshedCredentials("gpsv1.renewed", later, "gpsr1.renewed", later, fingerprint)
        }
    }
    /**
     * Passing the clock as a lambda lets a test move time just by assigning clock between flushes.
     */
    private val worker = NativeGpsQueueWorker(queue, tokens, transport, { synced += "${it.decision}:${it.reason}" }, { clock }, authenticator, null)

    /**
     * A session valid for an hour has to exist before any flush, because the worker sends with the
     * stored access token.
     */
    init {
        val later = Instant.ofEpochMilli(clock + 3_600_000L).toString()
        tokens.save("gpsv1.access", later, "gpsr1.refresh", later, fingerprint, clock)
    }

    @After
    fun closeDatabase() = database.close()

    private fun payload(eventId: String = "event-0001", dealId: Long = 1) =
        NativeGpsEventPayload(eventId, dealId, "arrival", "opbouw", 52.0, 5.0, 5.0, clock, null, "gpsroutev1.a.b")

    private fun accepted(payload: NativeGpsEventPayload) = NativeGpsTransportResult(
        200,
        JSONObject().put("success", true).put(
            "data",
            JSONObject().put("event_id", payload.eventId).put("event_type", payload.eventType).put("phase", payload.phase)
                .put("decision", "accepted").put("durable", true),
        ).toString(),
    )

    private fun row(eventId: String = "event-0001") = runBlocking { database.queue().find(eventId)!! }

    private fun state(dealId: Long) = NativeGpsPersistedState(dealId, "a".repeat(64), "opbouw", false, null, null, null, null, 0, null, 0, null, "stationary", null)

    @Test
    fun retriesBackOffExponentiallyUpToFiveMinutes() = runBlocking {
        queue.enqueue(payload(), fingerprint, clock)
        // Each flush makes one attempt, gets 503 and schedules the next one. Moving clock to that
        // time makes the row due again, so the delays double from 5 s to 160 s and are then capped
        // at 300 s, because 320 s would exceed it.
        val delays = List(8) {
            worker.flush()
            (row().nextAttemptAtMs - clock).also { clock = row().nextAttemptAtMs }
        }
        assertEquals(listOf(5_000L, 10_000L, 20_000L, 40_000L, 80_000L, 160_000L, 300_000L, 300_000L), delays)
        assertEquals(8, row().attempts)
        assertEquals("http_503", row().lastReason)
    }

    @Test
    fun aFlushRefreshesOnceAndBacksOffAfterASecond401() = runBlocking {
        queue.enqueue(payload(), fingerprint, clock)
        // In the first flush, the first 401 triggers one refresh and the resend gets the second
        // 401, which only schedules a retry 60 s later. The third 401 is used in the next flush,
        // which refreshes again and then falls back to 503.
        answers += List(3) { NativeGpsTransportResult(401, "") }
        worker.flush()
        assertEquals(listOf("gpsr1.refresh"), refreshes)
        assertEquals("gpsv1.renewed", tokens.loadSession(clock)!!.accessToken)
        assertEquals(listOf("refresh_auth:http_401", "retry:http_401_after_refresh"), synced)
        assertEquals(clock + 60_000L, row().nextAttemptAtMs)

        // The next flush may refresh once again.
        clock += 60_000L
        worker.flush()
        assertEquals(listOf("gpsr1.refresh", "gpsr1.renewed"), refreshes)
        assertEquals(listOf("refresh_auth:http_401", "retry:http_503"), synced.drop(2))
    }

    @Test
    fun anUnreadableRowIsDeadLetteredAndTheNextOneSent() = runBlocking {
        // The bytes of this row cannot be decrypted, so it is dead-lettered with
        // payload_decrypt_failed, and the same flush still sends the next pending row.
        database.queue().insert(NativeGpsQueueEntity("event-0000", fingerprint, "garbage".toByteArray(), "pending", 0, clock, clock - 1, null))
        queue.enqueue(payload(), fingerprint, clock)
        answers += accepted(payload())
        worker.flush()
        assertEquals("dead_letter" to "payload_decrypt_failed", row("event-0000").let { it.state to it.lastReason })
        // An accepted row is removed from the queue rather than kept as a finished row.
        assertEquals(null, database.queue().find("event-0001"))
        assertEquals(listOf("accepted:accepted"), synced)
        assertEquals(0 to 1, queue.pendingCount() to queue.deadLetterCount())
    }

    @Test
    fun persistenceQueuesAnEventOnceAndRollsBackWhenTheQueueRefuses() = runBlocking {
        // Two calls with different event ids for the same deal, arrival and phase leave one
        // pending event, while the states of both deals are stored.
        persistence.persistTransition(listOf(state(1)), fingerprint, payload("event-0001", dealId = 1), clock)
        persistence.persistTransition(listOf(state(1), state(2)), fingerprint, payload("event-0002", dealId = 1), clock)
        assertEquals(1, queue.pendingCount())
        assertEquals(listOf(1L, 2L), states.load(fingerprint).map { it.dealId }.sorted())

        // Reusing event-0001 for another deal is refused as a collision, and deal 3's state is not
        // written either, so the states and the event are saved together or not at all.
        val collision = assertThrows(IllegalStateException::class.java) {
            runBlocking { persistence.persistTransition(listOf(state(3)), fingerprint, payload("event-0001", dealId = 3), clock) }
        }
        assertEquals("GPS_QUEUE_EVENT_ID_COLLISION", collision.message)
        assertEquals(listOf(1L, 2L), states.load(fingerprint).map { it.dealId }.sorted())
        assertEquals(1, queue.pendingCount())
    }
}
