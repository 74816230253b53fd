/*
 * Checks NativeGpsRouteStore. prepare validates a route (contract version 3, a gpsroutev1 scope,
 * an expiry after now, unique positive deal ids, valid coordinates and ISO timestamps), sorts its
 * stops, signs them and draws a new generation. install keeps only the newest generation.
 * fromPersisted and restore rebuild a stored route only while its signature, contract and expiry
 * still hold. The store is process-wide, so each test clears it afterwards.
 */
package nl.obvinex.driverappgps.nativegps

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeGpsRouteStoreTest {
    private val now = 1_800_000_000_000L
    private val scope = "gpsroutev1.ab_1.x-2"

    @After
    fun clear() = NativeGpsRouteStore.clear()

    /**
     * stop builds stop JSON, leaving out dealId or routeOrder when they are null and adding any
     * extra key pairs.
     */
    private fun stop(dealId: Any?, order: Int? = null, lat: Double = 52.0, vararg extra: Pair<String, Any>) = JSONObject().apply {
        dealId?.let { put("dealId", it) }
        put("latitude", lat)
        put("longitude", 5.0)
        order?.let { put("routeOrder", it) }
        extra.forEach { (key, value) -> put(key, value) }
    }

    private fun prepare(vararg stops: JSONObject, version: Int = 3, routeScope: String = scope, expiresAt: Long = now + 1) =
        NativeGpsRouteStore.prepare(version, JSONArray(stops.toList()), routeScope, expiresAt, now)

    private fun refusal(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message

    @Test
    fun prepareRefusesWhatTheContractDoesNotAllow() {
        // Each refusal message names the rule that failed; a scope needs the gpsroutev1 prefix and
        // enough dot-separated parts.
        assertEquals("ROUTE_CONTRACT_VERSION_UNSUPPORTED", refusal { prepare(stop(1), version = 2) })
        assertEquals("ROUTE_SCOPE_INVALID", refusal { prepare(stop(1), routeScope = "gpsroutev2.a.b") })
        assertEquals("ROUTE_SCOPE_INVALID", refusal { prepare(stop(1), routeScope = "gpsroutev1.a") })
        // An expiry equal to now already counts as expired.
        assertEquals("ROUTE_SCOPE_EXPIRED", refusal { prepare(stop(1), expiresAt = now) })
        assertEquals("ROUTE_DUPLICATE_DEAL", refusal { prepare(stop(1), stop(1, order = 2)) })
        assertEquals("ROUTE_STOP_INVALID", refusal { prepare(stop(null)) })
        assertEquals("ROUTE_STOP_INVALID", refusal { prepare(stop(0)) })
        assertEquals("ROUTE_COORDINATES_INVALID", refusal { prepare(stop(1, lat = 90.5)) })
        // A timestamp that is not ISO is refused with the field name after the code.
        assertEquals("ROUTE_TIMESTAMP_INVALID:setupArrival", refusal { prepare(stop(1, 1, 52.0, "setupArrival" to "10-06-2026 09:00")) })
        // An empty stop list is valid.
        assertEquals(0, prepare().stops.size)
    }

    @Test
    fun stopsAreSortedAndTheSignatureIgnoresTheirInputOrder() {
        // Stops sort by routeOrder and then by deal id, with unordered stops last: order 1 gives
        // deals 4 and 5, order 2 gives deal 7, and deal 3 comes last. A blank setupArrival becomes
        // null.
        val a = prepare(stop(7, order = 2), stop(3), stop(5, order = 1), stop(4, order = 1, lat = 52.0, "setupArrival" to " "))
        val b = prepare(stop(4, order = 1), stop(3), stop(7, order = 2), stop(5, order = 1))
        assertEquals(listOf(4L, 5L, 7L, 3L), a.stops.map { it.dealId })
        assertNull(a.stops.first().setupArrival)
        // b lists the same stops in another order and without the blank field, yet its signature
        // matches, so the signature covers the sorted, normalised stops.
        assertEquals(a.signature, b.signature)
        // The signature is 64 lowercase hex characters, and changing one routeOrder changes it.
        assertTrue(a.signature.matches(Regex("^[a-f0-9]{64}$")))
        assertFalse(a.signature == prepare(stop(4, order = 1), stop(3), stop(7, order = 2), stop(5, order = 3)).signature)
        // Each prepare draws the next generation.
        assertEquals(a.generation + 1, b.generation)
    }

    @Test
    fun anOlderOrClearedGenerationIsNotInstalled() {
        val first = prepare(stop(1))
        val second = prepare(stop(2))
        // install accepts the current generation again and refuses an older one. After clear it
        // refuses even the generation that was current.
        assertTrue(NativeGpsRouteStore.install(second))
        assertFalse(NativeGpsRouteStore.install(first))
        assertTrue(NativeGpsRouteStore.install(second))
        assertEquals(second, NativeGpsRouteStore.current())
        NativeGpsRouteStore.clear()
        assertNull(NativeGpsRouteStore.current())
        assertFalse(NativeGpsRouteStore.install(second))
    }

    @Test
    fun aPersistedRouteMustKeepItsSignatureAndBeCurrent() {
        val stops = JSONArray(listOf(stop(1, 1, 52.0, "setupArrival" to "2026-06-10T09:00")))
        val signed = NativeGpsRouteStore.prepare(3, stops, scope, now + 1, now)
        // fromPersisted keeps the generation it is given instead of drawing a new one.
        val restored = NativeGpsRouteStore.fromPersisted(3, 41, signed.signature, stops, scope, now + 1, now)
        assertEquals(41L, restored.generation)
        assertEquals("2026-06-10T09:00", restored.stops.single().setupArrival)
        stops.getJSONObject(0).put("latitude", 52.1)
        // Changing a latitude after signing makes the persisted signature invalid.
        assertEquals("ROUTE_PERSISTED_SIGNATURE_INVALID", refusal { NativeGpsRouteStore.fromPersisted(3, 41, signed.signature, stops, scope, now + 1, now) })
        // At now plus one the route has reached its expiry, and version 2 is unsupported, so
        // restore refuses both. A valid route with any higher generation is restored.
        assertFalse(NativeGpsRouteStore.restore(signed.copy(generation = Long.MAX_VALUE), nowMs = now + 1))
        assertFalse(NativeGpsRouteStore.restore(signed.copy(contractVersion = 2, generation = Long.MAX_VALUE), nowMs = now))
        assertTrue(NativeGpsRouteStore.restore(signed.copy(generation = Long.MAX_VALUE), nowMs = now))
    }
}
