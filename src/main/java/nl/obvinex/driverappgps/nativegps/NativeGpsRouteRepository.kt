/*
 * Stores one encrypted route snapshot, tied to a session fingerprint, under a fixed key. save
 * serializes the snapshot to JSON, encrypts the UTF-8 bytes and replaces the stored row. load
 * returns the route only for a matching fingerprint, rebuilding it through
 * NativeGpsRouteStore.fromPersisted, and clears the row when any step fails.
 */
package nl.obvinex.driverappgps.nativegps

import org.json.JSONArray
import org.json.JSONObject

class NativeGpsRouteRepository(
    private val dao: NativeGpsRouteDao,
    private val cipher: NativeGpsPayloadCipher,
) {
    suspend fun save(route: NativeGpsRouteSnapshot, sessionFingerprint: String, nowMs: Long = System.currentTimeMillis()) {
        // Only 32 lowercase hex characters pass; an uppercase or shorter value throws
        // IllegalArgumentException and nothing is written.
        require(sessionFingerprint.matches(Regex("^[a-f0-9]{32}$"))) { "GPS_ROUTE_SESSION_FINGERPRINT_INVALID" }
        dao.save(
            NativeGpsRouteEntity(
                stateKey = ACTIVE_ROUTE_KEY,
                sessionFingerprint = sessionFingerprint,
                encryptedRoute = cipher.encrypt(toJson(route).toByteArray(Charsets.UTF_8)),
                updatedAtMs = nowMs,
            ),
        )
    }

    suspend fun load(sessionFingerprint: String, nowMs: Long = System.currentTimeMillis()): NativeGpsRouteSnapshot? {
        // Unlike save, a malformed fingerprint here returns null instead of throwing, and the
        // table is not touched.
        if (!sessionFingerprint.matches(Regex("^[a-f0-9]{32}$"))) return null
        // A row saved under another fingerprint is not matched, so this yields null but that row
        // stays stored.
        val entity = dao.load(sessionFingerprint) ?: return null
        return try {
            // Any Exception from decryption, JSON parsing or fromPersisted ends in the catch
            // below.
            fromJson(String(cipher.decrypt(entity.encryptedRoute), Charsets.UTF_8), nowMs)
        } catch (e: Exception) {
            // Stored route that cannot be decrypted or parsed is discarded.
            dao.clear()
            null
        }
    }

    suspend fun clear() = dao.clear()

    /**
     * Key names must match those read in fromJson; a renamed key makes stored rows fail to parse
     * and be cleared on load.
     */
    private fun toJson(route: NativeGpsRouteSnapshot): String = JSONObject()
        .put("contractVersion", route.contractVersion)
        .put("generation", route.generation)
        .put("signature", route.signature)
        .put("routeScope", route.routeScope)
        .put("routeScopeExpiresAtMs", route.routeScopeExpiresAtMs)
        .put("stops", JSONArray(route.stops.map { stopToJson(it) }))
        .toString()

    /**
     * Nulls become JSONObject.NULL so the key stays present; putting a Kotlin null would drop the
     * key.
     */
    private fun stopToJson(stop: NativeGpsRouteStop): JSONObject = JSONObject()
        .put("dealId", stop.dealId)
        .put("latitude", stop.latitude)
        .put("longitude", stop.longitude)
        .put("routeOrder", stop.routeOrder)
        .put("eventDate", stop.eventDate ?: JSONObject.NULL)
        .put("eventStartTime", stop.eventStartTime ?: JSONObject.NULL)
        .put("eventEndTime", stop.eventEndTime ?: JSONObject.NULL)
        .put("setupDate", stop.setupDate ?: JSONObject.NULL)
        .put("teardownDate", stop.teardownDate ?: JSONObject.NULL)
        .put("setupArrival", stop.setupArrival ?: JSONObject.NULL)
        .put("setupDeparture", stop.setupDeparture ?: JSONObject.NULL)
        .put("teardownArrival", stop.teardownArrival ?: JSONObject.NULL)
        .put("teardownDeparture", stop.teardownDeparture ?: JSONObject.NULL)

    private fun fromJson(raw: String, nowMs: Long): NativeGpsRouteSnapshot {
        val json = JSONObject(raw)
        return NativeGpsRouteStore.fromPersisted(
            contractVersion = json.getInt("contractVersion"),
            persistedGeneration = json.getLong("generation"),
            persistedSignature = json.getString("signature"),
            rawStops = json.getJSONArray("stops"),
            routeScope = json.getString("routeScope"),
            routeScopeExpiresAtMs = json.getLong("routeScopeExpiresAtMs"),
            nowMs = nowMs,
        )
    }

    private companion object {
        /**
         * Must equal the literal in the DAO queries.
         */
        const val ACTIVE_ROUTE_KEY = "active_route"
    }
}
