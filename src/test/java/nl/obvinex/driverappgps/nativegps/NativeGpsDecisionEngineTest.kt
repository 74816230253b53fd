package nl.obvinex.driverappgps.nativegps

import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.cos
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class NativeGpsDecisionEngineTest {
    private val t0 = LocalDateTime.parse("2026-06-10T10:00").atZone(ZoneId.of("Europe/Amsterdam")).toInstant().toEpochMilli()

    @After
    fun clear() = NativeGpsRouteStore.clear()

    private fun route(vararg fields: Pair<String, Any>, dealId: Long = 1, latitude: Double = 52.0) {
        val stop = JSONObject().put("dealId", dealId).put("latitude", latitude).put("longitude", 5.0).put("routeOrder", 1)
        fields.forEach { (key, value) -> stop.put(key, value) }
        NativeGpsRouteStore.install(NativeGpsRouteStore.prepare(3, JSONArray().put(stop), "gpsroutev1.r.s", t0 + 86_400_000L, t0))
    }

    /** A sample [north] metres north of the stop, [seconds] after t0. */
    private fun at(seconds: Int, north: Double, speed: Double? = 0.5, accuracy: Double = 5.0, east: Double = 0.0) =
        NativeGpsSample(52.0 + north / 111_195.0, 5.0 + east / (111_195.0 * cos(Math.toRadians(52.0))), accuracy, t0 + seconds * 1_000L, speed, false)

    private fun evaluate(sample: NativeGpsSample) = NativeGpsDecisionEngine.evaluate(sample, sample.timestampMs)

    private fun reasons(vararg samples: NativeGpsSample) = samples.map { evaluate(it).reason }

    private fun arrive() = assertEquals(listOf("arrival_candidate", "arrival"), reasons(at(0, 5.0), at(15, 8.0)))

    @Test
    fun stableArrivalNeedsTwoSamples15sApartNearTheAnchor() {
        assertEquals("route_missing", evaluate(at(-60, 0.0)).reason)
        route()
        assertEquals(listOf("arrival_candidate", "arrival_candidate", "arrival_candidate", "outside_arrival"), reasons(at(0, 5.0), at(10, 8.0), at(20, 25.0), at(30, 25.0, speed = 3.0)))
        val arrival = evaluate(at(45, 25.0))
        assertEquals("arrival_candidate", arrival.reason)
        val confirmed = evaluate(at(60, 24.0))
        assertEquals("arrival", confirmed.reason)
        assertEquals(NativeGpsTransition(1, "opbouw", "arrival", t0 + 60_000L, "gpsroutev1.r.s"), confirmed.transition)
    }

    @Test
    fun dwellArrivesAfterTwoMinutesInTheZone() {
        route()
        assertEquals(listOf("arrival_candidate", "arrival_candidate", "outside_arrival", "arrival_candidate", "arrival_candidate"),
            reasons(at(0, 60.0), at(110, 100.0), at(115, 160.0), at(120, 100.0), at(230, 140.0)))
        assertEquals("arrival", evaluate(at(240, 140.0)).reason)
    }

    @Test
    fun afbouwArrivalWaitsForItsWindow() {
        route("setupDeparture" to "2026-06-10T08:00", "eventDate" to "2026-06-10", "eventEndTime" to "10:40")
        assertEquals(listOf("afbouw_window_closed", "afbouw_window_closed"), reasons(at(0, 0.0), at(15, 0.0)))
        assertEquals("arrival_candidate", evaluate(at(600, 0.0)).reason)
        val arrival = evaluate(at(615, 0.0))
        assertEquals("afbouw" to "arrival", arrival.transition!!.phase to arrival.transition!!.eventType)
    }

    @Test
    fun motionDepartureNeedsDistanceTimeAndThreeSamples() {
        route()
        arrive()
        assertEquals(listOf("departure_not_ready", "departure_not_ready", "departure_candidate", "departure_candidate", "departure_candidate"),
            reasons(at(20, 20.0, speed = 10.0), at(21, 60.0, speed = 2.4), at(25, 50.0, speed = 10.0), at(30, 100.0, speed = 10.0), at(35, 150.0, speed = 10.0)))
        val departure = evaluate(at(40, 200.0, speed = 10.0))
        assertEquals("departure", departure.reason)
        assertEquals("motion", departure.transition!!.triggerSource)
        assertEquals("opbouw", departure.transition!!.phase)
        assertEquals(25_000L, departure.transition!!.anchorAgeMs)
        assertEquals("afbouw_window_closed", evaluate(at(300, 0.0)).reason)
    }

    @Test
    fun withoutSpeedTheAnchorFallbackDeparts() {
        route()
        arrive()
        assertEquals(listOf("departure_not_ready", "departure_candidate", "departure_candidate"),
            reasons(at(20, 100.0, speed = null), at(25, 130.0, speed = null), at(30, 140.0, speed = null)))
        assertEquals("anchor_fallback", evaluate(at(35, 150.0, speed = null)).transition!!.triggerSource)
    }

    @Test
    fun aStoredArrivalWithoutAnchorDepartsByTheLegacyGeofence() {
        route("setupArrival" to "2026-06-10T09:00")
        // Too slow to start a candidate, so the 60 s run only from the second sample.
        assertEquals(listOf("departure_not_ready", "departure_candidate", "departure_candidate"),
            reasons(at(0, 250.0, speed = 0.5), at(5, 250.0, speed = 5.0), at(62, 300.0, speed = 5.0)))
        val departure = evaluate(at(66, 320.0, speed = 5.0))
        assertEquals("legacy_geofence", departure.transition!!.triggerSource)
    }

    @Test
    fun repeatedOlderAndConflictingSamplesAndJumpsAreRefused() {
        route()
        val first = at(10, 5.0)
        evaluate(first)
        assertEquals("duplicate" to "exact_repeat", evaluate(first).let { it.decision to it.reason })
        assertEquals("equal_timestamp_conflict", evaluate(at(10, 6.0)).reason)
        assertEquals("older_sample", evaluate(at(5, 5.0)).reason)
        assertEquals("implausible_jump", evaluate(at(20, 5_000.0)).reason)
        assertEquals("degraded" to "poor_accuracy", evaluate(at(30, 5.0, accuracy = 80.0)).let { it.decision to it.reason })
        assertEquals("arrival", evaluate(at(30, 5.0)).reason)
    }

    @Test
    fun restoreAndRouteAdoptionKeepOnlyDurableProgress() {
        route()
        arrive()
        val saved = NativeGpsDecisionEngine.snapshot()
        NativeGpsDecisionEngine.reset()
        NativeGpsDecisionEngine.restore(saved, NativeGpsRouteStore.current()!!)
        assertEquals("departure_not_ready", evaluate(at(20, 10.0)).reason)

        route(latitude = 52.0 + 1e-7)
        assertEquals("departure_not_ready", evaluate(at(25, 10.0)).reason)
        route(dealId = 2)
        assertEquals(listOf("arrival_candidate", "arrival_candidate"), reasons(at(30, 5.0), at(40, 5.0)))
        route(dealId = 2, latitude = 52.0 + 1e-7)
        assertEquals("arrival_candidate", evaluate(at(50, 5.0)).reason)
    }
}
