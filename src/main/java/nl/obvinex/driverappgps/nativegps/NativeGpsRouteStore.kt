/*
 * Keeps the one active route snapshot in process-wide state, built from a JSON array of stops
 * after checking the contract version, scope, expiry, coordinates and timestamps. New routes go
 * through prepare, which stamps a fresh generation, and then install, which refuses anything older
 * than the current generation and passes the accepted snapshot to NativeGpsDecisionEngine; replace
 * does both. Persisted routes are rebuilt by fromPersisted, which recomputes the signature and
 * must match it, and are then given to restore. Because clear bumps the generation, a snapshot
 * prepared before it can no longer be installed.
 */
package nl.obvinex.driverappgps.nativegps

import java.security.MessageDigest
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

internal object NativeGpsRouteStore {
  /**
   * Newest generation handed out or installed; install compares against it to refuse stale
   * snapshots.
   */
  private val generation = AtomicLong(0)
  private val snapshot = AtomicReference<NativeGpsRouteSnapshot?>(null)

  fun current(): NativeGpsRouteSnapshot? = snapshot.get()

  fun currentGeneration(): Long = generation.get()

  @Synchronized
  fun prepare(
    contractVersion: Int,
    rawStops: JSONArray,
    routeScope: String,
    routeScopeExpiresAtMs: Long,
    nowMs: Long = System.currentTimeMillis()
  ): NativeGpsRouteSnapshot {
    // Generation 1 only gets past the positive-generation check in buildSnapshot; the real value
    // is set below.
    val draft =
      buildSnapshot(
        contractVersion = contractVersion,
        snapshotGeneration = 1,
        rawStops = rawStops,
        routeScope = routeScope,
        routeScopeExpiresAtMs = routeScopeExpiresAtMs,
        nowMs = nowMs
      )
    // The signature does not cover the generation, so copying with a new generation keeps it
    // valid.
    return draft.copy(generation = generation.incrementAndGet())
  }

  fun fromPersisted(
    contractVersion: Int,
    persistedGeneration: Long,
    persistedSignature: String,
    rawStops: JSONArray,
    routeScope: String,
    routeScopeExpiresAtMs: Long,
    nowMs: Long = System.currentTimeMillis()
  ): NativeGpsRouteSnapshot {
    val snapshot =
      buildSnapshot(
        contractVersion = contractVersion,
        snapshotGeneration = persistedGeneration,
        rawStops = rawStops,
        routeScope = routeScope,
        routeScopeExpiresAtMs = routeScopeExpiresAtMs,
        nowMs = nowMs
      )
    // The signature is derived from the sorted stops and the contract version, so any edited stop
    // field gives a different digest.
    if (snapshot.signature != persistedSignature) {
      throw IllegalArgumentException("ROUTE_PERSISTED_SIGNATURE_INVALID")
    }
    return snapshot
  }

  @Synchronized
  fun install(replacement: NativeGpsRouteSnapshot): Boolean {
    // Equal generations are accepted: with current 5, a replacement of 5 installs, and 4 returns
    // false.
    if (replacement.generation < generation.get()) {
      return false
    }
    generation.set(replacement.generation)
    snapshot.set(replacement)
    // Runs only after both fields hold the replacement.
    NativeGpsDecisionEngine.adoptRoute(replacement)
    return true
  }

  fun replace(
    contractVersion: Int,
    rawStops: JSONArray,
    routeScope: String,
    routeScopeExpiresAtMs: Long,
    nowMs: Long = System.currentTimeMillis()
  ): NativeGpsRouteSnapshot {
    val replacement =
      prepare(
        contractVersion = contractVersion,
        rawStops = rawStops,
        routeScope = routeScope,
        routeScopeExpiresAtMs = routeScopeExpiresAtMs,
        nowMs = nowMs
      )
    install(replacement)
    return replacement
  }

  fun restore(restored: NativeGpsRouteSnapshot, nowMs: Long = System.currentTimeMillis()): Boolean {
    // Restore returns false rather than throwing for a wrong contract version or an expiry at or
    // before nowMs.
    if (restored.contractVersion != 3 || restored.routeScopeExpiresAtMs <= nowMs) {
      return false
    }
    return install(restored)
  }

  @Synchronized
  fun clear() {
    // Raising the generation makes install refuse any snapshot prepared before this call.
    generation.incrementAndGet()
    snapshot.set(null)
    NativeGpsDecisionEngine.reset()
  }

  private fun buildSnapshot(
    contractVersion: Int,
    snapshotGeneration: Long,
    rawStops: JSONArray,
    routeScope: String,
    routeScopeExpiresAtMs: Long,
    nowMs: Long
  ): NativeGpsRouteSnapshot {
    if (contractVersion != 3) {
      throw IllegalArgumentException("ROUTE_CONTRACT_VERSION_UNSUPPORTED")
    }
    if (snapshotGeneration <= 0) {
      throw IllegalArgumentException("ROUTE_GENERATION_INVALID")
    }
    // Needs three dot-separated parts with the literal first part: "gpsroutev1.a.b_1" passes,
    // "gpsroutev1.a" fails.
    if (!routeScope.matches(Regex("^gpsroutev1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$"))) {
      throw IllegalArgumentException("ROUTE_SCOPE_INVALID")
    }
    if (routeScopeExpiresAtMs <= nowMs) {
      throw IllegalArgumentException("ROUTE_SCOPE_EXPIRED")
    }
    // An empty array gives a snapshot with no stops; a non-object element makes getJSONObject
    // throw.
    val stops = buildList { for (index in 0 until rawStops.length()) add(parseStop(rawStops.getJSONObject(index))) }
    if (stops.map(NativeGpsRouteStop::dealId).distinct().size != stops.size) {
      throw IllegalArgumentException("ROUTE_DUPLICATE_DEAL")
    }
    // Sorting by routeOrder, then dealId, makes the signature independent of input order; orders
    // 2, 1 and a missing one end up as 1, 2, missing, since missing becomes Int.MAX_VALUE.
    val sortedStops = stops.sortedWith(compareBy<NativeGpsRouteStop>{it.routeOrder}.thenBy{it.dealId})
    return NativeGpsRouteSnapshot(contractVersion, snapshotGeneration, signature(contractVersion, sortedStops), routeScope, routeScopeExpiresAtMs, sortedStops)
  }

  private fun parseStop(value: JSONObject): NativeGpsRouteStop {
    // A missing or unparseable dealId reads as 0 and a missing coordinate as NaN, so both fail the
    // check below.
    val dealId = value.optLong("dealId")
    val latitude = value.optDouble("latitude")
    val longitude = value.optDouble("longitude")
    if (dealId <= 0 || !latitude.isFinite() || !longitude.isFinite()) {
      throw IllegalArgumentException("ROUTE_STOP_INVALID")
    }
    if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0) {
      throw IllegalArgumentException("ROUTE_COORDINATES_INVALID")
    }
    return NativeGpsRouteStop(
      dealId,
      latitude,
      longitude,
      value.optInt("routeOrder", Int.MAX_VALUE),
      value.optionalString("eventDate"),
      value.optionalString("eventStartTime"),
      value.optionalString("eventEndTime"),
      value.optionalString("setupDate"),
      value.optionalString("teardownDate"),
      value.optionalTimestamp("setupArrival"),
      value.optionalTimestamp("setupDeparture"),
      value.optionalTimestamp("teardownArrival"),
      value.optionalTimestamp("teardownDeparture")
    )
  }

  // SHA-256 hex digest over the contract version and every stop's fields in sorted order
  private fun signature(contractVersion: Int, stops: List<NativeGpsRouteStop>): String {
    val canonical =
      buildString {
        append(contractVersion)
        stops.forEach { stop ->
          append('\u0000')
          append(
            listOf(
              stop.dealId,
              stop.latitude,
              stop.longitude,
              stop.routeOrder,
              stop.eventDate,
              stop.eventStartTime,
              stop.eventEndTime,
              stop.setupDate,
              stop.teardownDate,
              stop.setupArrival,
              stop.setupDeparture,
              stop.teardownArrival,
              stop.teardownDeparture
            ).joinToString("\u0001") { value -> value?.toString().orEmpty() }
          )
        }
      }
    val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, giving 64 characters.
    return digest.joinToString("") { byte -> "%02x".format(byte) }
  }

  private fun JSONObject.optionalString(name: String): String? {
    if (!has(name) || isNull(name)) return null
    // Blank values are treated as absent.
    return optString(name).takeIf { it.isNotBlank() }
  }

  private fun JSONObject.optionalTimestamp(name: String): String? {
    val text = optionalString(name) ?: return null
    return try {
      // Parsing only validates an ISO local date-time without offset; the original text is stored
      // unchanged.
      LocalDateTime.parse(text)
      text
    } catch (error: RuntimeException) {
      throw IllegalArgumentException("ROUTE_TIMESTAMP_INVALID:$name")
    }
  }
}
