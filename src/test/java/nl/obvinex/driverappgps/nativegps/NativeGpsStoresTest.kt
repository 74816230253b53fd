/*
 * Exercises the token store and the state and route repositories over Robolectric's shared
 * preferences and an in-memory Room database, with PlainTestCipher so stored bytes can be altered
 * predictably. Each test saves a valid record, then checks that bad input is refused with a fixed
 * message, that an expired record loads as null, and that a row which fails to decode or check is
 * deleted rather than returned.
 */
package nl.obvinex.driverappgps.nativegps

import androidx.room.Room
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The token store and the state and route repositories: validation, expiry and tampering. */
@RunWith(RobolectricTestRunner::class)
class NativeGpsStoresTest {
    private val fingerprint = "0123456789abcdef0123456789abcdef"
    private val context = RuntimeEnvironment.getApplication()
    private val tokens = NativeGpsTokenStore(context, PlainTestCipher)
    /**
     * The file the token store writes, opened here so the tamper test can overwrite its entries
     * directly.
     */
    private val preferences = context.getSharedPreferences("native_gps_auth_v1", 0)
    private val database = Room.inMemoryDatabaseBuilder(context, NativeGpsQueueDatabase::class.java).build()
    private val now = System.currentTimeMillis()

    @After
    fun closeDatabase() = database.close()

    /**
     * ISO-8601 text for now plus an offset; at(60_000) is one minute ahead.
     */
    private fun at(offsetMs: Long) = Instant.ofEpochMilli(now + offsetMs).toString()

    private fun refusal(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message

    @Test
    fun tokenStoreRefusesInvalidSessionsAndKeepsTheStoredOne() {
        // Each refused save below must leave this session in place, as the final load shows.
        tokens.save("gpsv1.a", at(60_000), "gpsr1.r", at(120_000), fingerprint, now)
        // The shorter overload saves no refresh token; a gpsx. prefix is refused where gpsv1. is
        // taken.
        assertEquals("GPS_NATIVE_TOKEN_INVALID", refusal { tokens.save("gpsx.a", at(60_000), fingerprint, now) })
        assertEquals("GPS_NATIVE_SESSION_FINGERPRINT_INVALID", refusal { tokens.save("gpsv1.a", at(60_000), fingerprint.uppercase(), now) })
        // An expiry equal to now counts as expired, and so does text that is no instant.
        assertEquals("GPS_NATIVE_TOKEN_EXPIRED", refusal { tokens.save("gpsv1.a", at(0), fingerprint, now) })
        assertEquals("GPS_NATIVE_TOKEN_EXPIRED", refusal { tokens.save("gpsv1.a", "soon", fingerprint, now) })
        assertEquals("GPS_NATIVE_REFRESH_INVALID", refusal { tokens.save("gpsv1.a", at(60_000), "r", at(120_000), fingerprint, now) })
        assertEquals("GPS_NATIVE_REFRESH_EXPIRED", refusal { tokens.save("gpsv1.a", at(60_000), "gpsr1.r", null, fingerprint, now) })
        assertEquals("gpsv1.a", tokens.load(now)!!.value)
    }

    @Test
    fun tokenStoreExpiryAndClearAccess() {
        tokens.save("gpsv1.a", at(60_000), "gpsr1.r", at(120_000), fingerprint, now)
        // At the access expiry load gives null, yet loadSession still returns the session for its
        // refresh token, which lasts until 120 s.
        assertNull(tokens.load(now + 60_000))
        assertEquals("gpsr1.r", tokens.loadSession(now + 60_000)!!.refreshToken)
        // clearAccess leaves the session with an empty access token; at the refresh expiry it
        // loads as null and no fingerprint remains.
        tokens.clearAccess()
        assertEquals("" to "gpsr1.r", tokens.loadSession(now)!!.let { it.accessToken to it.refreshToken })
        assertNull(tokens.loadSession(now + 120_000))
        assertNull(tokens.storedSessionFingerprint())

        // Without a refresh token the session ends with its access token.
        tokens.save("gpsv1.a", at(60_000), fingerprint, now)
        assertNull(tokens.loadSession(now + 60_000))
    }

    @Test
    fun tamperedTokensClearTheStore() {
        tokens.save("gpsv1.a", at(60_000), "gpsr1.r", at(120_000), fingerprint, now)
        // Both encrypted entries are overwritten; the failed decode then empties the whole file,
        // not only these keys.
        preferences.edit().putString("encrypted_token", "!!!").putString("encrypted_refresh_token", "cmVzZXJ2ZWQ=").commit()
        assertNull(tokens.loadSession(now))
        assertEquals(emptySet<String>(), preferences.all.keys)
    }

    @Test
    fun stateRepositoryChecksTheFingerprintAndDropsTamperedRows() = runBlocking {
        val states = NativeGpsStateRepository(database.state(), PlainTestCipher)
        val state = NativeGpsPersistedState(7, "b".repeat(64), "afbouw", true, 1L, null, 52.0, 5.0, 2, null, 0, null, "stationary",
            NativeGpsSample(52.0, 5.0, 4.0, 1L, null, false), arrivalAck = "durable", opbouwDeparted = true)
        // A fingerprint in the wrong form makes save throw, while load below just returns nothing.
        assertEquals("GPS_STATE_SESSION_FINGERPRINT_INVALID", refusal { runBlocking { states.save(listOf(state), "abc") } })
        states.save(listOf(state), fingerprint)
        assertEquals(listOf(state), states.load(fingerprint))
        assertEquals(emptyList<NativeGpsPersistedState>(), states.load("not-a-fingerprint"))
        assertEquals(1, database.state().all(fingerprint).size)

        val row = database.state().all(fingerprint).single()
        // Swapping the stored row's key for another makes load drop the row and delete it.
        database.state().replaceAll(listOf(row.copy(stateKey = "f".repeat(64))))
        assertEquals(emptyList<NativeGpsPersistedState>(), states.load(fingerprint))
        assertEquals(0, database.state().all(fingerprint).size)
    }

    @Test
    fun routeRepositoryKeepsOtherSessionsRowsAndDropsCorruptOnes() = runBlocking {
        val routes = NativeGpsRouteRepository(database.route(), PlainTestCipher)
        val route = NativeGpsRouteStore.prepare(3, JSONArray("[{\"dealId\":5,\"latitude\":52,\"longitude\":5}]"), "gpsroutev1.a.b", now + 60_000, now)
        NativeGpsRouteStore.clear()
        assertEquals("GPS_ROUTE_SESSION_FINGERPRINT_INVALID", refusal { runBlocking { routes.save(route, "abc") } })
        routes.save(route, fingerprint)
        assertEquals(route, routes.load(fingerprint, now))
        assertNull(routes.load("fedcba9876543210fedcba9876543210", now))
        assertNotNull(database.route().load(fingerprint))
        // At the expiry the route loads as null and its row is removed.
        assertNull(routes.load(fingerprint, now + 60_000))
        assertNull(database.route().load(fingerprint))

        routes.save(route, fingerprint)
        // Bytes that do not decode to a route make load return null and delete the row.
        database.route().save(database.route().load(fingerprint)!!.copy(encryptedRoute = "{}".toByteArray()))
        assertNull(routes.load(fingerprint, now))
        assertNull(database.route().load(fingerprint))
    }
}
