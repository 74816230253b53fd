/*
 * End-to-end Robolectric tests drive the NativeGps plug-in through an AppHost. Calls set the GPS
 * session, replace or clear the route, start and stop tracking, and read status, while injected
 * fixes flow through the foreground service to the host's GPS server. host.call answers at once.
 * host.post returns a handle whose answers, including later listener events, collect in
 * host.answers. Each answer carries success with data, or an error code.
 */
package nl.obvinex.driverappgps.nativegps

import android.Manifest
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import nl.obvinex.driverappgps.example.AppHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test a NativeGps job, through the plug-in, the service and the GPS server stand-in. */
@RunWith(RobolectricTestRunner::class)
class NativeGpsJobsTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own started host, with printing
     * silenced.
     */
    private val host = AppHost(print = {}).start()
    /**
     * A fresh 32-hex-character fingerprint per test keeps each test's stored session and route
     * under its own key.
     */
    private val fingerprint = UUID.randomUUID().toString().replace("-", "")
    private val stopLat = 52.0907
    private val stopLon = 5.1214

    /** The user logs out, which also resets the process-wide route and decision state. */
    @After
    fun logOut() {
        host.call("NativeGps.stop", JSONObject().put("reason", "session_ended"))
        host.close()
    }

    /**
     * session builds setGpsSession arguments whose access and refresh tokens embed the fingerprint
     * between a prefix and a suffix. By default both tokens expire far in the future.
     */
    private fun session(
        token: String = "gpsv1.$fingerprint.t",
        expiresAt: String = "2099-01-01T00:00:00Z",
        session: String = fingerprint,
    ) = JSONObject()
        .put("token", token)
        .put("expiresAt", expiresAt)
        .put("refreshToken", "gpsr1.$session.r")
        .put("refreshExpiresAt", "2099-02-01T00:00:00Z")
        .put("sessionFingerprint", session)

    /**
     * route builds a contract-version-3 route with two stops. Only deal 101 lies at the point the
     * injected fixes visit.
     */
    private fun route(scope: String = "gpsroutev1.test.day", contractVersion: Int = 3) = JSONObject()
        .put("contractVersion", contractVersion)
        .put("routeScope", scope)
        .put("routeScopeExpiresAt", "2099-01-01T00:00:00Z")
        .put(
            "stops",
            JSONArray()
                .put(JSONObject().put("dealId", 101).put("latitude", stopLat).put("longitude", stopLon).put("routeOrder", 1))
                .put(JSONObject().put("dealId", 102).put("latitude", 52.3676).put("longitude", 4.9041).put("routeOrder", 2)),
        )

    private fun data(answer: JSONObject) = answer.getJSONObject("data")
    private fun code(answer: JSONObject) = answer.getJSONObject("error").getString("code")
    private fun database() = NativeGpsQueueDatabase.get(host.activity)

    /**
     * startTracking follows the order the plug-in needs. It sets a session, optionally installs a
     * route, and registers a sync listener so events reach host.answers. It then starts tracking,
     * and that answer arrives only after the permission prompt is granted; 500 ms of host time
     * lets the service come up.
     */
    private fun startTracking(gpsSession: JSONObject = session(), withRoute: Boolean = true): JSONObject {
        assertTrue(host.call("NativeGps.setGpsSession", gpsSession).getBoolean("success"))
        if (withRoute) assertTrue(host.call("NativeGps.replaceRoute", route()).getBoolean("success"))
        host.post("NativeGps.addListener", JSONObject().put("eventName", "sync"))
        val start = host.post("NativeGps.start", JSONObject().put("sessionActive", true))
        host.answerPermissions(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            granted = true,
        )
        host.pass(500)
        return host.answers.getValue(start).first()
    }

    /** Two fixes 16 s apart at the stop, then driving north at 10 m/s, a fix every 5 s. */
    private fun visitAndLeaveTheStop() {
        host.fix(stopLat, stopLon, 8f, 0.2f, ageMs = 60_000L)
        host.fix(stopLat + 0.00001, stopLon, 8f, 0.1f, ageMs = 44_000L)
        for (step in 1..5) host.fix(stopLat + 0.00045 * step, stopLon, 6f, 10f, ageMs = 40_000L - 5_000L * step)
        // The extra 1.5 s lets queued events reach the server and their sync answers come back.
        host.pass(1_500)
    }

    /**
     * syncEvents gathers every answer given to addListener calls, keeps those that carry an event
     * type, and renders each as "type:decision" in the order delivered.
     */
    private fun syncEvents() = host.answers.values.flatten()
        .filter { it.optString("methodName") == "addListener" }
        .map(::data)
        .filter { it.has("eventType") }
        .map { "${it.getString("eventType")}:${it.getString("decision")}" }

    @Test
    fun sessionIsValidatedStoredAndAChangedSessionRetiresTheOldRoute() {
        // A missing token is reported as required. A token that lacks the gpsv1.<fingerprint>
        // shape, or that has already expired, is reported as rejected.
        assertEquals("GPS_NATIVE_SESSION_REQUIRED", code(host.call("NativeGps.setGpsSession", session().apply { remove("token") })))
        assertEquals("GPS_NATIVE_SESSION_REJECTED", code(host.call("NativeGps.setGpsSession", session(token = "token"))))
        assertEquals("GPS_NATIVE_SESSION_REJECTED", code(host.call("NativeGps.setGpsSession", session(expiresAt = "2001-01-01T00:00:00Z"))))
        assertTrue(data(host.call("NativeGps.setGpsSession", session())).getBoolean("configured"))
        val stored = NativeGpsTokenStore(host.activity).loadSession()!!
        assertEquals("gpsv1.$fingerprint.t", stored.accessToken)
        assertEquals(fingerprint, stored.sessionFingerprint)
        // The raw preference value does not contain the token's prefix, so the token is not stored
        // as plain text.
        assertFalse(host.activity.getSharedPreferences("native_gps_auth_v1", 0).getString("encrypted_token", "")!!.contains("gpsv1"))

        host.call("NativeGps.replaceRoute", route())
        val next = UUID.randomUUID().toString().replace("-", "")
        // A session with a different fingerprint retires both the in-memory route and the route
        // persisted under the old fingerprint.
        host.call("NativeGps.setGpsSession", session(token = "gpsv1.$next.t", session = next))
        assertEquals("missing", data(host.call("NativeGps.getStatus")).getString("routeState"))
        assertNull(runBlocking { NativeGpsRouteRepository(database().route(), AndroidKeystorePayloadCipher()).load(fingerprint) })
    }

    @Test
    fun routeIsValidatedStoredEncryptedAndCleared() {
        // With no session there is no fingerprint to store the route under, so replaceRoute fails
        // with ROUTE_STATE_PERSIST_FAILED.
        assertEquals("ROUTE_STATE_PERSIST_FAILED", code(host.call("NativeGps.replaceRoute", route())))
        host.call("NativeGps.setGpsSession", session())
        assertEquals("ROUTE_SCOPE_REQUIRED", code(host.call("NativeGps.replaceRoute", route(scope = ""))))
        assertEquals("ROUTE_CONTRACT_REJECTED", code(host.call("NativeGps.replaceRoute", route(contractVersion = 2))))
        val answer = data(host.call("NativeGps.replaceRoute", route()))
        assertEquals(2, answer.getInt("stopCount"))
        assertEquals(3, answer.getInt("contractVersion"))
        val stored = runBlocking { NativeGpsRouteRepository(database().route(), AndroidKeystorePayloadCipher()).load(fingerprint) }
        assertEquals(listOf(101L, 102L), stored!!.stops.map { it.dealId })
        // The generation returned to the caller is the same one written to the database.
        assertEquals(answer.getLong("routeGeneration"), stored.generation)
        assertEquals("active", data(host.call("NativeGps.getStatus")).getString("routeState"))

        host.call("NativeGps.clearRoute")
        assertEquals("missing", data(host.call("NativeGps.getStatus")).getString("routeState"))
        assertNull(runBlocking { NativeGpsRouteRepository(database().route(), AndroidKeystorePayloadCipher()).load(fingerprint) })
    }

    @Test
    fun aStartedServiceRestoresTheRouteThatAnEarlierProcessStored() {
        // prepare only builds and signs the route; nothing is installed or saved yet.
        val stored = NativeGpsRouteStore.prepare(3, route().getJSONArray("stops"), "gpsroutev1.test.day", Instant.parse("2099-01-01T00:00:00Z").toEpochMilli())
        // The new process has no route in memory; its generation counter starts again.
        NativeGpsRouteStore.clear()
        // The persisted copy gets a generation one above the restarted counter, so it is newer
        // than anything this process has issued.
        val earlier = stored.copy(generation = NativeGpsRouteStore.currentGeneration() + 1)
        runBlocking { NativeGpsRouteRepository(database().route(), AndroidKeystorePayloadCipher()).save(earlier, fingerprint) }
        // Tracking starts without a route, so the service has to load the stored one by the
        // session fingerprint.
        startTracking(withRoute = false)
        val status = data(host.call("NativeGps.getStatus"))
        assertEquals("active", status.getString("routeState"))
        assertEquals(earlier.generation, status.getLong("routeGeneration"))
    }

    @Test
    fun startGateRejectsInOrderAndARefusedPermission() {
        // With sessionActive set but no GPS session, the GPS-session error comes first. Once a GPS
        // session exists, leaving out sessionActive gives SESSION_REQUIRED.
        assertEquals("GPS_NATIVE_SESSION_REQUIRED", code(host.call("NativeGps.start", JSONObject().put("sessionActive", true))))
        host.call("NativeGps.setGpsSession", session())
        assertEquals("SESSION_REQUIRED", code(host.call("NativeGps.start")))
        val start = host.post("NativeGps.start", JSONObject().put("sessionActive", true))
        // Denying the location permissions fails the pending start, and no foreground service is
        // created.
        host.answerPermissions(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), granted = false)
        assertEquals("NATIVE_GPS_PERMISSION_DENIED", code(host.answers.getValue(start).first()))
        assertNull(host.service(NativeGpsForegroundService::class.java))
    }

    @Test
    fun trackingRegistersArrivalAndDepartureAndTheServerAcceptsThem() {
        assertEquals("native", data(startTracking()).getString("engine"))
        assertNotNull(host.service(NativeGpsForegroundService::class.java))
        visitAndLeaveTheStop()
        // Each event reports "registered" when it is queued and "accepted" once the server
        // acknowledges it, with the departure following the arrival.
        assertEquals(listOf("arrival:registered", "arrival:accepted", "departure:registered", "departure:accepted"), syncEvents())
        val stored = host.server!!.events.values.map { "${it.getLong("deal_id")}:${it.getString("event_type")}:${it.getString("phase")}" }
        // Only deal 101 got events, and both are in the opbouw phase.
        assertEquals(setOf("101:arrival:opbouw", "101:departure:opbouw"), stored.toSet())
    }

    @Test
    fun statusReportsTheRunningServiceAndItsChain() {
        startTracking()
        // A one-second-old fix with 8 m accuracy rates as "good" and counts as the single
        // callback, with nothing left pending.
        host.fix(stopLat, stopLon, 8f, 0.2f, ageMs = 1_000L)
        val status = data(host.call("NativeGps.getStatus"))
        assertEquals("active", status.getString("status"))
        assertEquals("running", status.getString("serviceLifecycle"))
        assertEquals("good", status.getString("accuracyBucket"))
        assertTrue(status.getBoolean("callbackAlive"))
        val chain = data(host.call("NativeGps.getChainStatus"))
        assertEquals(1, chain.getInt("callbackCount"))
        assertEquals(0, chain.getInt("pendingCount"))
    }

    @Test
    fun stopAcceptsOnlySessionEndedAndDeadLettersThatSessionsQueue() {
        startTracking()
        // With the server closed, delivery of the arrival fails, so the arrival stays queued and
        // reports "retry".
        host.server!!.close()
        host.fix(stopLat, stopLon, 8f, 0.2f, ageMs = 60_000L)
        host.fix(stopLat, stopLon, 8f, 0.2f, ageMs = 44_000L)
        assertEquals(listOf("arrival:registered", "arrival:retry"), syncEvents())
        // Stop without a reason is refused. With session_ended, the service stops, the stored
        // session is cleared and the arrival still queued for that session is dead-lettered.
        assertEquals("NATIVE_GPS_STOP_REASON_REJECTED", code(host.call("NativeGps.stop")))
        val stopped = data(host.call("NativeGps.stop", JSONObject().put("reason", "session_ended")))
        assertEquals("session_ended", stopped.getString("reason"))
        host.pass(200)
        assertNull(host.service(NativeGpsForegroundService::class.java))
        assertNull(NativeGpsTokenStore(host.activity).loadSession())
        assertEquals("stopped", data(host.call("NativeGps.getStatus")).getString("status"))
        assertTrue(runBlocking { database().queue().deadLetterCount() } >= 1)
    }

    @Test
    fun a401RefreshesTheCredentialsOnceAndRetries() {
        // setGpsSession accepts this token, but the server answers 401. The plug-in refreshes with
        // the refresh token and sends again, and the arrival is accepted.
        startTracking(session(token = "gpsv1.issued-elsewhere"))
        host.fix(stopLat, stopLon, 8f, 0.2f, ageMs = 60_000L)
        host.fix(stopLat, stopLon, 8f, 0.2f, ageMs = 44_000L)
        host.pass(1_000)
        assertTrue(syncEvents().contains("arrival:accepted"))
        val renewed = NativeGpsTokenStore(host.activity).loadSession()!!
        // The renewed access token carries the session fingerprint, and the refresh token is
        // replaced as well.
        assertTrue(renewed.accessToken.startsWith("gpsv1.$fingerprint."))
        assertNotEquals("gpsr1.$fingerprint.r", renewed.refreshToken)
    }

    @Test
    fun renewalRefreshesATokenNearExpiry() {
        // An access token due to expire in three minutes is renewed as tracking starts, and the
        // new one lasts more than fifty minutes.
        val soon = Instant.now().plusSeconds(180).toString()
        startTracking(session(expiresAt = soon))
        val renewed = NativeGpsTokenStore(host.activity).loadSession()!!
        assertNotEquals("gpsv1.$fingerprint.t", renewed.accessToken)
        assertTrue(renewed.accessExpiresAtMs > Instant.now().plusSeconds(3_000).toEpochMilli())
    }
}
