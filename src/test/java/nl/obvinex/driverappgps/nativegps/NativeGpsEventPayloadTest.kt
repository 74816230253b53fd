/*
 * Checks the JSON contract of a NativeGpsEventPayload built from a transition and a sample.
 * Serialising and parsing back gives an equal payload, and optional fields are left out when they
 * have no value. fromJson refuses values outside the contract, mostly with
 * IllegalArgumentException.
 */
package nl.obvinex.driverappgps.nativegps

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NativeGpsEventPayloadTest {
    /**
     * The transition fills the optional trigger source, distance and anchor age, and the sample
     * has a speed, so the first payload carries every optional key.
     */
    private val transition = NativeGpsTransition(42, "afbouw", "departure", 1_750_000_000_123L, "gpsroutev1.r.s", "motion", 80.5, 60_000L)
    private val sample = NativeGpsSample(52.1, 5.2, 6.5, 1_750_000_009_999L, 11.0, false)

    @Test
    fun theContractRoundTripsAndLeavesOutMissingOptionals() {
        val payload = NativeGpsEventPayload.fromTransition(transition, sample)
        val json = JSONObject(payload.toJson())
        assertEquals("native", json.getString("provider"))
        assertEquals(false, json.getBoolean("is_mock"))
        assertEquals("2025-06-15T15:06:40.123Z", json.getString("timestamp"))
        assertEquals(11.0, json.getDouble("speed_ms"), 0.0)
        // An equal payload after fromJson shows that toJson writes every field that fromJson reads
        // back.
        assertEquals(payload, NativeGpsEventPayload.fromJson(payload.toJson()))
        // Two payloads built from the same transition and sample get different event ids, so the
        // id does not come from the inputs.
        assertNotEquals(payload.eventId, NativeGpsEventPayload.fromTransition(transition, sample).eventId)

        // The five-argument transition leaves the three trailing optionals unset, and a null speed
        // drops speed_ms, giving the bare form of the payload.
        val bare = NativeGpsEventPayload.fromTransition(NativeGpsTransition(42, "opbouw", "arrival", 1L, "gpsroutev1.r.s"), sample.copy(speedMps = null))
        val bareJson = JSONObject(bare.toJson())
        listOf("speed_ms", "trigger_source", "distance_from_anchor_m", "anchor_age_ms").forEach { assertFalse(it, bareJson.has(it)) }
        assertEquals(bare, NativeGpsEventPayload.fromJson(bare.toJson()))
    }

    @Test
    fun fromJsonRefusesWhatBreaksTheContract() {
        val valid = JSONObject(NativeGpsEventPayload.fromTransition(transition, sample).toJson())
        // with copies the valid JSON and removes the key when the value is null, so one helper
        // covers both a wrong field and a missing one.
        fun with(key: String, value: Any?) = JSONObject(valid.toString()).apply { if (value == null) remove(key) else put(key, value) }.toString()
        // fromJson must refuse each of these: a non-native provider, a mock fix, a short event id,
        // a zero deal id, and an unknown event type, phase or trigger source. It must also refuse
        // a route scope that does not have the expected form.
        val refused = mapOf(
            "provider" to "fused", "is_mock" to true, "event_id" to "short", "deal_id" to 0, "event_type" to "visit",
            "phase" to "opruim", "route_scope" to "gpsroutev1.only", "trigger_source" to "guess",
        )
        refused.forEach { (key, value) -> assertThrows(key, IllegalArgumentException::class.java) { NativeGpsEventPayload.fromJson(with(key, value)) } }
        // A missing is_mock breaks the contract, while a missing event_id already fails inside
        // org.json with JSONException.
        assertThrows(IllegalArgumentException::class.java) { NativeGpsEventPayload.fromJson(with("is_mock", null)) }
        assertThrows(JSONException::class.java) { NativeGpsEventPayload.fromJson(with("event_id", null)) }
        // An unparseable timestamp only has to throw some RuntimeException.
        assertThrows(RuntimeException::class.java) { NativeGpsEventPayload.fromJson(with("timestamp", "yesterday")) }
        // A blank trigger source reads back as null instead of being refused.
        assertEquals(null, NativeGpsEventPayload.fromJson(with("trigger_source", " ")).triggerSource)
    }
}
