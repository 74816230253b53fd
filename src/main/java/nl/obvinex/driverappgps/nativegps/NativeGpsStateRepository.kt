/*
 * Stores per-deal GPS tracking state for one session. Each NativeGpsPersistedState becomes JSON,
 * is encrypted with the cipher, and is stored as a row keyed by a SHA-256 hash of the session
 * fingerprint and deal id. load runs the same path backwards: it decrypts and parses each row,
 * then checks that the deal id inside the payload hashes to that row's key. Both directions need a
 * 32-character lowercase hex fingerprint. Any exception while reading rows calls dao.clear() and
 * returns nothing, rather than returning partial results.
 */
package nl.obvinex.driverappgps.nativegps

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.json.JSONObject

class NativeGpsStateRepository(
    private val dao: NativeGpsStateDao,
    private val cipher: NativeGpsPayloadCipher,
) {
    /**
     * Writes the whole list in one replaceAll call and stamps every row with the same nowMs; an
     * empty list still reaches the DAO.
     */
    suspend fun save(
        states: List<NativeGpsPersistedState>,
        sessionFingerprint: String,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // Only exactly 32 lowercase hex characters pass, so an uppercase or 31-character
        // fingerprint throws IllegalArgumentException before anything is encrypted.
        require(Regex("^[a-f0-9]{32}$").matches(sessionFingerprint)) {
            "GPS_STATE_SESSION_FINGERPRINT_INVALID"
        }
        dao.replaceAll(states.map { state ->
            NativeGpsStateEntity(
                stateKey = stateKey(sessionFingerprint, state.dealId),
                sessionFingerprint = sessionFingerprint,
                encryptedState = cipher.encrypt(toJson(state).toByteArray(StandardCharsets.UTF_8)),
                updatedAtMs = nowMs,
            )
        })
    }

    suspend fun load(sessionFingerprint: String): List<NativeGpsPersistedState> {
        // Unlike save, an invalid fingerprint here gives an empty list without touching storage.
        if (!Regex("^[a-f0-9]{32}$").matches(sessionFingerprint)) return emptyList()
        return try {
            // Every row is decrypted and parsed inside the try, so a cipher failure, a
            // JSONException for a missing required field, or a failed require in fromJson all
            // reach the catch below.
            dao.all(sessionFingerprint).map { row ->
                val state = fromJson(row.encryptedState.let { encrypted ->
                    String(cipher.decrypt(encrypted), StandardCharsets.UTF_8)
                })
                // Recomputing the key from the decrypted dealId binds the payload to its row and
                // session: a payload placed under another deal's key or another fingerprint hashes
                // differently and fails here.
                require(stateKey(sessionFingerprint, state.dealId) == row.stateKey) {
                    "GPS_STATE_DEAL_ID_MISMATCH"
                }
                state
            }
        } catch (_: Exception) {
            // Unreadable or tampered state: drop everything stored.
            dao.clear()
            emptyList()
        }
    }

    suspend fun clear() {
        dao.clear()
    }

    /**
     * Hex-encodes a SHA-256 digest into 64 lowercase characters. For deal 42 the input is
     * native-gps-state:, then the fingerprint, then :42, so the same deal under another session
     * gets an unrelated key.
     */
    private fun stateKey(sessionFingerprint: String, dealId: Long): String {
        val value = "native-gps-state:$sessionFingerprint:$dealId"
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(StandardCharsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * Nullable fields are written as JSONObject.NULL rather than left out, so every key is present
     * and reads back as null through the isNull checks in fromJson.
     */
    private fun toJson(state: NativeGpsPersistedState): String = JSONObject()
        .put("dealId", state.dealId)
        .put("routeSignature", state.routeSignature)
        .put("phase", state.phase ?: JSONObject.NULL)
        .put("arrived", state.arrived)
        .put("arrivedAt", state.arrivedAt ?: JSONObject.NULL)
        .put("arrivalCandidateSince", state.arrivalCandidateSince ?: JSONObject.NULL)
        .put("arrivalZoneSince", state.arrivalZoneSince ?: JSONObject.NULL)
        .put("arrivalAnchorLat", state.arrivalAnchorLat ?: JSONObject.NULL)
        .put("arrivalAnchorLon", state.arrivalAnchorLon ?: JSONObject.NULL)
        .put("stableSamples", state.stableSamples)
        .put("departureCandidateSince", state.departureCandidateSince ?: JSONObject.NULL)
        .put("departureSamples", state.departureSamples)
        .put("departureSource", state.departureSource ?: JSONObject.NULL)
        .put("departureMode", state.departureMode)
        .put("lastSample", state.lastSample?.let(::sampleToJson) ?: JSONObject.NULL)
        .put("arrivalAck", state.arrivalAck)
        .put("opbouwDeparted", state.opbouwDeparted)
        .put("afbouwDeparted", state.afbouwDeparted)
        .toString()

    private fun sampleToJson(sample: NativeGpsSample): JSONObject = JSONObject()
        .put("latitude", sample.latitude)
        .put("longitude", sample.longitude)
        .put("accuracyM", sample.accuracyM)
        .put("timestampMs", sample.timestampMs)
        .put("speedMps", sample.speedMps ?: JSONObject.NULL)
        .put("simulated", sample.simulated)

    /**
     * Parsing also validates: required keys use get calls that throw when the key is absent or has
     * the wrong type, while the optional helpers treat a missing key like an explicit null.
     */
    private fun fromJson(raw: String): NativeGpsPersistedState {
        val json = JSONObject(raw)
        // When arrivalAck is absent or null it is derived from arrived, giving durable for true
        // and none for false; the two departed flags default to false when missing.
        return NativeGpsPersistedState(
            dealId = json.getLong("dealId"),
            routeSignature = json.getString("routeSignature").also {
                // Route signatures must be 64 lowercase hex characters, and phase may only be
                // null, opbouw or afbouw; anything else throws, which in load clears storage.
                require(Regex("^[a-f0-9]{64}$").matches(it)) {
                    "GPS_STATE_ROUTE_SIGNATURE_INVALID"
                }
            },
            phase = optionalString(json, "phase")?.also { value ->
                require(value == "opbouw" || value == "afbouw") { "GPS_STATE_PHASE_INVALID" }
            },
            arrived = json.getBoolean("arrived"),
            arrivedAt = optionalLong(json, "arrivedAt"),
            arrivalCandidateSince = optionalLong(json, "arrivalCandidateSince"),
            arrivalAnchorLat = optionalDouble(json, "arrivalAnchorLat"),
            arrivalAnchorLon = optionalDouble(json, "arrivalAnchorLon"),
            stableSamples = json.getInt("stableSamples"),
            departureCandidateSince = optionalLong(json, "departureCandidateSince"),
            departureSamples = json.getInt("departureSamples"),
            departureSource = optionalString(json, "departureSource"),
            departureMode = json.getString("departureMode"),
            lastSample = if (json.isNull("lastSample")) null
            else sampleFromJson(json.getJSONObject("lastSample")),
            arrivalAck = optionalString(json, "arrivalAck")
                ?: if (json.getBoolean("arrived")) "durable" else "none",
            opbouwDeparted = json.optBoolean("opbouwDeparted", false),
            afbouwDeparted = json.optBoolean("afbouwDeparted", false),
            arrivalZoneSince = optionalLong(json, "arrivalZoneSince"),
        )
    }

    /**
     * Every sample field except speedMps is required, so a lastSample without its simulated flag
     * fails the whole load.
     */
    private fun sampleFromJson(value: JSONObject): NativeGpsSample = NativeGpsSample(
        latitude = value.getDouble("latitude"),
        longitude = value.getDouble("longitude"),
        accuracyM = value.getDouble("accuracyM"),
        timestampMs = value.getLong("timestampMs"),
        speedMps = optionalDouble(value, "speedMps"),
        simulated = value.getBoolean("simulated"),
    )

    /**
     * org.json's isNull is true both for a JSON null and for an absent key, so these return null
     * in either case; a present value of the wrong type still throws.
     */
    private fun optionalString(json: JSONObject, key: String): String? = if (json.isNull(key)) null else json.getString(key)
    private fun optionalLong(json: JSONObject, key: String): Long? = if (json.isNull(key)) null else json.getLong(key)
    private fun optionalDouble(json: JSONObject, key: String): Double? = if (json.isNull(key)) null else json.getDouble(key)
}
