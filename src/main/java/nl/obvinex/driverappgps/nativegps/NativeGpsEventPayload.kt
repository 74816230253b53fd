/*
 * Carries one arrival or departure event between the decision engine, the durable queue and the
 * upload JSON. fromTransition combines a transition with the location sample that triggered it and
 * gives it a fresh random event id. toJson always writes provider "native" and is_mock false, and
 * writes the optional fields only when they are non-null. fromJson reads the same shape back and
 * validates it. Malformed or missing required fields raise JSONException or a parse exception;
 * values that fail validation raise IllegalArgumentException carrying a GPS_QUEUE_* message.
 */
package nl.obvinex.driverappgps.nativegps

import java.time.Instant
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

data class NativeGpsEventPayload(
    val eventId: String,
    val dealId: Long,
    val eventType: String,
    val phase: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double,
    val sampleTimestampMs: Long,
    val speedMps: Double?,
    val routeScope: String,
    val triggerSource: String? = null,
    val distanceFromAnchorM: Double? = null,
    val anchorAgeMs: Long? = null,
) {
    /**
     * The timestamp is written as an ISO-8601 UTC instant, so fromJson gets back exactly the same
     * millisecond value. For example, 0 ms becomes 1970-01-01T00:00:00Z.
     */
    fun toJson(): String = JSONObject()
        .put("event_id", eventId)
        .put("deal_id", dealId)
        .put("event_type", eventType)
        .put("phase", phase)
        .put("provider", "native")
        .put("is_mock", false)
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("accuracy", accuracyM)
        .put("timestamp", Instant.ofEpochMilli(sampleTimestampMs).toString())
        .put("route_scope", routeScope)
        .apply {
            // Null optionals are left out instead of being written as JSON null. This lets
            // fromJson's has() checks treat them as absent and rebuild them as null.
            speedMps?.let { put("speed_ms", it) }
            triggerSource?.let { put("trigger_source", it) }
            distanceFromAnchorM?.let { put("distance_from_anchor_m", it) }
            anchorAgeMs?.let { put("anchor_age_ms", it) }
        }
        .toString()

    companion object {
        // The timestamp is taken from the transition rather than from sample.timestampMs. Each
        // call draws a new UUID, so two calls for the same transition produce two distinct events.
        fun fromTransition(transition: NativeGpsTransition, sample: NativeGpsSample): NativeGpsEventPayload = NativeGpsEventPayload(
            eventId = UUID.randomUUID().toString(),
            dealId = transition.dealId,
            eventType = transition.eventType,
            phase = transition.phase,
            latitude = sample.latitude,
            longitude = sample.longitude,
            accuracyM = sample.accuracyM,
            sampleTimestampMs = transition.sampleTimestampMs,
            speedMps = sample.speedMps,
            routeScope = transition.routeScope,
            triggerSource = transition.triggerSource,
            distanceFromAnchorM = transition.distanceFromAnchorM,
            anchorAgeMs = transition.anchorAgeMs,
        )

        @Throws(JSONException::class)
        fun fromJson(raw: String): NativeGpsEventPayload {
            val json = JSONObject(raw)
            // This is checked before any field is read. is_mock must be the boolean false: a
            // missing key makes opt return null, and that fails the check, as does a string
            // "false".
            require(json.optString("provider") == "native" && json.opt("is_mock") == false) { "GPS_QUEUE_PAYLOAD_INVALID" }
            // The get* accessors throw JSONException for a missing required key, and Instant.parse
            // throws for a malformed timestamp. A missing or blank trigger_source becomes null.
            val payload = NativeGpsEventPayload(
                eventId = json.getString("event_id"),
                dealId = json.getLong("deal_id"),
                eventType = json.getString("event_type"),
                phase = json.getString("phase"),
                latitude = json.getDouble("latitude"),
                longitude = json.getDouble("longitude"),
                accuracyM = json.getDouble("accuracy"),
                sampleTimestampMs = Instant.parse(json.getString("timestamp")).toEpochMilli(),
                speedMps = if (json.has("speed_ms")) json.getDouble("speed_ms") else null,
                routeScope = json.getString("route_scope"),
                triggerSource = json.optString("trigger_source").takeIf { it.isNotBlank() },
                distanceFromAnchorM = if (json.has("distance_from_anchor_m")) json.getDouble("distance_from_anchor_m") else null,
                anchorAgeMs = if (json.has("anchor_age_ms")) json.getLong("anchor_age_ms") else null,
            )
            // Event ids must be 8 to 128 characters long. An id from fromTransition is a
            // 36-character UUID string, so it passes.
            require(payload.eventId.length in 8..128) { "GPS_QUEUE_EVENT_ID_INVALID" }
            // The deal id must be positive. The event type and phase are limited to the closed
            // sets the decision engine emits, and any other spelling is rejected.
            require(payload.dealId > 0 && payload.eventType in setOf("arrival", "departure") && payload.phase in setOf("opbouw", "afbouw")) {
                "GPS_QUEUE_PAYLOAD_INVALID"
            }
            // The route scope must have exactly three dot-separated parts, and the first part must
            // be the literal gpsroutev1. For example, gpsroutev1.abc.x_1 passes, while
            // gpsroutev1.abc or gpsroutev1.a.b.c fails.
            require(Regex("^gpsroutev1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$").matches(payload.routeScope)) { "GPS_QUEUE_ROUTE_SCOPE_INVALID" }
            // An absent trigger source is allowed. A present one must be one of TRIGGER_SOURCES.
            require(payload.triggerSource == null || payload.triggerSource in TRIGGER_SOURCES) { "GPS_QUEUE_PAYLOAD_INVALID" }
            return payload
        }

        private val TRIGGER_SOURCES = setOf("motion", "anchor_fallback", "legacy_geofence", "manual")
    }
}
