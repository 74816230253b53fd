/*
 * Decides from a stream of GPS samples when a route stop, keyed by deal id, counts as arrived or
 * departed for its current phase, and returns each decision as a NativeGpsEvaluation that may
 * carry a NativeGpsTransition. evaluate is the entry point: it filters each sample globally, loads
 * the current route, first tries a departure for stops with a durable arrival, and otherwise tries
 * an arrival at the nearest stop without one. Per-stop State lives in one map shared by every
 * public method, and those methods are synchronized on the object. snapshot, restore and
 * restoreMemory move that state to and from its persisted form, and adoptRoute prunes it when the
 * route changes.
 */
package nl.obvinex.driverappgps.nativegps

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal object NativeGpsDecisionEngine {
    /**
     * Arrival is only considered within 150 m of the stop and at no more than 2 m/s. Inside 30 m,
     * fixes must stay within 15 m of an anchor for at least 2 samples and 15 s. Separately, 2
     * minutes anywhere in the 150 m zone also confirms arrival.
     */
    private const val ARRIVAL_ZONE_RADIUS_M = 150.0
    private const val ARRIVAL_RADIUS_M = 30.0
    private const val ARRIVAL_MAX_SPEED_MPS = 2.0
    private const val ARRIVAL_STABLE_RADIUS_M = 15.0
    private const val ARRIVAL_MIN_STABLE_MS = 15_000L
    private const val ARRIVAL_MAX_ZONE_MS = 2L * 60_000L
    private const val ARRIVAL_MIN_SAMPLES = 2

    /**
     * When an anchor exists, the motion source needs 35 m of movement, a 75 m quarantine and 12 s;
     * the anchor_fallback source needs 90 m, 120 m and 10 s; both need 3 samples. Without an
     * anchor, legacy_geofence needs 200 m, 60 s, 3 minutes since arrival and 1 sample.
     */
    private const val STATIONARY_RADIUS_M = 25.0
    private const val MOTION_MIN_MOVEMENT_M = 35.0
    private const val ANCHOR_MIN_MOVEMENT_M = 90.0
    private const val DEPARTING_MOTION_RADIUS_M = 75.0
    private const val ANCHOR_FALLBACK_RADIUS_M = 120.0
    private const val GEOFENCE_RADIUS_M = 200.0
    private const val REPOSITIONING_RADIUS_M = 15.0
    private const val DEPARTURE_SPEED_MPS = 2.5
    private const val DEPARTURE_FALLBACK_SPEED_MPS = 1.0
    private const val DEPARTURE_CONFIRM_MS = 60_000L
    private const val MOTION_CONFIRM_MS = 12_000L
    private const val ANCHOR_CONFIRM_MS = 10_000L
    private const val MIN_STATIONARY_MS = 3L * 60_000L
    private const val MIN_DEPARTURE_SAMPLES = 3
    private const val DEPARTURE_CONFIRM_SAMPLES = 1

    /**
     * Stored arrival timestamps carry no offset, so they are read as local time in this zone.
     */
    private val AMSTERDAM = ZoneId.of("Europe/Amsterdam")

    /**
     * Per-stop progress. phase is "opbouw", "afbouw" or null; arrivalAck is compared against
     * "none", "pending" and "durable". The anchor coordinates serve both as the arrival stability
     * anchor and as the point that departure distance is measured from.
     */
    private data class State(
        var routeSignature: String,
        var phase: String? = null,
        var arrived: Boolean = false,
        var arrivedAt: Long? = null,
        var arrivalCandidateSince: Long? = null,
        var arrivalAnchorLat: Double? = null,
        var arrivalAnchorLon: Double? = null,
        var stableSamples: Int = 0,
        var departureCandidateSince: Long? = null,
        var departureSamples: Int = 0,
        var departureSource: String? = null,
        var departureMode: String = "stationary",
        var lastSample: NativeGpsSample? = null,
        var arrivalAck: String = "none",
        var opbouwDeparted: Boolean = false,
        var afbouwDeparted: Boolean = false,
        var arrivalZoneSince: Long? = null
    )

    /**
     * lastAccepted is one reference shared across all stops: the newest sample that passed quality
     * and jump checks, used as the jump comparison point.
     */
    private val states = ConcurrentHashMap<Long, State>()
    private var lastAccepted: NativeGpsSample? = null

    /**
     * Drops all per-stop state and the jump comparison point; restoreMemory calls this before it
     * refills the map.
     */
    @Synchronized
    fun reset() {
        states.clear()
        lastAccepted = null
    }

    /**
     * Copies each State field into a persisted record in constructor order. Records come out in
     * the map's iteration order, which ConcurrentHashMap does not fix.
     */
    @Synchronized
    fun snapshot(): List<NativeGpsPersistedState> =
        states.entries.map { (dealId, state) ->
            NativeGpsPersistedState(
                dealId,
                state.routeSignature,
                state.phase,
                state.arrived,
                state.arrivedAt,
                state.arrivalCandidateSince,
                state.arrivalAnchorLat,
                state.arrivalAnchorLon,
                state.stableSamples,
                state.departureCandidateSince,
                state.departureSamples,
                state.departureSource,
                state.departureMode,
                state.lastSample,
                state.arrivalAck,
                state.opbouwDeparted,
                state.afbouwDeparted,
                state.arrivalZoneSince
            )
        }

    @Synchronized
    fun restore(persisted: List<NativeGpsPersistedState>, route: NativeGpsRouteSnapshot) {
        // Indexing stops by deal id lets persisted entries for deals missing from this route be
        // skipped.
        val expectedStops = route.stops.associateBy { it.dealId }
        persisted.forEach { restored ->
            expectedStops[restored.dealId] ?: return@forEach
            // putIfAbsent lets existing in-memory state win over persisted state. Only an entry
            // that was actually inserted feeds the jump comparison point. The route signature is
            // not checked here; bind handles that later.
            if (states.putIfAbsent(
                    restored.dealId,
                    State(
                        routeSignature = restored.routeSignature,
                        phase = restored.phase,
                        arrived = restored.arrived,
                        arrivedAt = restored.arrivedAt,
                        arrivalCandidateSince = restored.arrivalCandidateSince,
                        arrivalAnchorLat = restored.arrivalAnchorLat,
                        arrivalAnchorLon = restored.arrivalAnchorLon,
                        stableSamples = restored.stableSamples,
                        departureCandidateSince = restored.departureCandidateSince,
                        departureSamples = restored.departureSamples,
                        departureSource = restored.departureSource,
                        departureMode = restored.departureMode,
                        lastSample = restored.lastSample,
                        arrivalAck = restored.arrivalAck,
                        opbouwDeparted = restored.opbouwDeparted,
                        afbouwDeparted = restored.afbouwDeparted,
                        arrivalZoneSince = restored.arrivalZoneSince
                    )
                ) == null
            ) {
                adoptComparisonPoint(restored.lastSample)
            }
        }
    }

    /**
     * Moves the comparison point forward only. A restored sample with an equal timestamp also
     * replaces it, because this check uses >=.
     */
    private fun adoptComparisonPoint(sample: NativeGpsSample?) {
        if (sample == null) return
        val current = lastAccepted
        if (current == null || sample.timestampMs >= current.timestampMs) lastAccepted = sample
    }

    @Synchronized
    fun evaluate(
        sample: NativeGpsSample,
        nowMs: Long = System.currentTimeMillis()
    ): NativeGpsEvaluation {
        // A quality reason of "poor_accuracy" yields "degraded" and any other reason yields
        // "rejected". Either way nothing is stored, not even the comparison point.
        val qualityRejection = evaluateNativeGpsSampleQuality(sample, nowMs).reason
        if (qualityRejection != null) {
            return NativeGpsEvaluation(
                if (qualityRejection == "poor_accuracy") "degraded" else "rejected",
                qualityRejection
            )
        }

        // The jump is judged against the previous accepted fix, so this must run before
        // lastAccepted is advanced below.
        if (isImplausibleJump(sample, lastAccepted)) {
            return NativeGpsEvaluation("rejected", "implausible_jump")
        }
        // Keep only the newest accepted fix as comparison input; older fixes
        // never replace it.
        val currentLastAccepted = lastAccepted
        if (currentLastAccepted == null || sample.timestampMs > currentLastAccepted.timestampMs) {
            lastAccepted = sample
        }

        // lastAccepted has already moved forward at this point, so a sample rejected for
        // route_missing or route_empty still becomes the next jump reference.
        val route = NativeGpsRouteStore.current()
        if (route == null) return NativeGpsEvaluation("rejected", "route_missing")
        if (route.stops.isEmpty()) return NativeGpsEvaluation("rejected", "route_empty")

        // A stop stays in play while resolvePhase returns a phase. Once both its opbouw and afbouw
        // departures are known, it drops out.
        val unresolvedStops = route.stops.filter { stop -> resolvePhase(stop) != null }
        if (unresolvedStops.isEmpty()) return NativeGpsEvaluation("accepted", "route_complete")

        var lastDepartureCandidate: NativeGpsEvaluation? = null
        // Departure is checked before arrival. The first stop that produces a transition wins, and
        // a duplicate or out-of-order sample on any durable stop ends evaluation at once.
        for (stop in unresolvedStops) {
            val state = bind(route, stop)
            if (!state.arrived || state.arrivalAck != "durable") continue
            consumeSample(sample, state)?.let { duplicateOrRejected -> return duplicateOrRejected }
            // Fills in the phase lazily. This cannot be null because the stop was kept only when
            // resolvePhase returned non-null.
            val phase = state.phase ?: requireNotNull(resolvePhase(stop)).also { state.phase = it }
            val evaluation = evaluateDeparture(
                stop,
                state,
                sample,
                distanceM(sample.latitude, sample.longitude, stop.latitude, stop.longitude),
                phase,
                route.routeScope
            )
            if (evaluation.transition != null) return evaluation
            // If several stops are departure candidates, the last one in route order is reported.
            // An open departure candidate stops the arrival check for this sample.
            if (evaluation.reason == "departure_candidate") lastDepartureCandidate = evaluation
        }
        lastDepartureCandidate?.let { return it }

        // Arrival targets the nearest open stop without a durable arrival. For example, stops 400
        // m and 90 m away give the 90 m stop. If every open stop is durable, the result is
        // departure_not_ready.
        val nextArrivalStop = unresolvedStops
            .filter { stop -> states[stop.dealId]?.arrivalAck != "durable" }
            .minByOrNull { stop -> distanceM(sample.latitude, sample.longitude, stop.latitude, stop.longitude) }
            ?: return NativeGpsEvaluation("accepted", "departure_not_ready")
        val nextState = bind(route, nextArrivalStop)
        consumeSample(sample, nextState)?.let { duplicateOrRejected -> return duplicateOrRejected }
        // Not null: the result is either a stored pending phase, "afbouw", or resolvePhase of a
        // stop already known to be open.
        val nextPhase = requireNotNull(resolveNewArrivalPhase(nextArrivalStop, nextState, sample.timestampMs))
        nextState.phase = nextPhase
        // A pending arrival is not re-evaluated, although the sample has already been recorded as
        // that stop's lastSample.
        if (nextState.arrivalAck == "pending") return NativeGpsEvaluation("accepted", "arrival_pending")
        // When the afbouw window is closed, arrival progress is cleared so that the zone dwell
        // timer restarts once the window opens.
        if (nextPhase == "afbouw" && !NativeGpsEventTime.afbouwWindowOpen(nextArrivalStop, sample.timestampMs)) {
            resetArrival(nextState)
            return NativeGpsEvaluation("accepted", "afbouw_window_closed")
        }
        return evaluateArrival(
            nextArrivalStop,
            nextState,
            sample,
            distanceM(sample.latitude, sample.longitude, nextArrivalStop.latitude, nextArrivalStop.longitude),
            nextPhase,
            route.routeScope
        )
    }

    // ACKs leave the in-memory decision state untouched.
    @Suppress("UNUSED_PARAMETER")
    @Synchronized
    fun applyAck(dealId: Long, phase: String, eventType: String, durable: Boolean) {
    }

    /**
     * Aligns state with a new route in three steps: remove deals not on the route, drop
     * non-durable entries from another signature, then re-stamp durable entries so bind keeps
     * them.
     */
    @Synchronized
    fun adoptRoute(route: NativeGpsRouteSnapshot) {
        val activeDealIds = route.stops.map { stop -> stop.dealId }.toSet()
        // retainAll on the live key view removes the map entries themselves.
        states.keys.retainAll(activeDealIds)
        // Unlike bind, this drops non-durable foreign-signature state even when its departed flags
        // are set.
        states
            .filterValues { state -> state.arrivalAck != "durable" && state.routeSignature != route.signature }
            .keys
            .forEach { dealId -> states.remove(dealId) }
        states.values
            .filter { state -> state.arrivalAck == "durable" }
            .forEach { state -> state.routeSignature = route.signature }
    }

    /**
     * Unlike restore, this replaces everything. Entries are not filtered by route, and each
     * restored sample competes for the comparison point.
     */
    @Synchronized
    fun restoreMemory(persisted: List<NativeGpsPersistedState>) {
        reset()
        persisted.forEach { restored ->
            states[restored.dealId] = State(
                routeSignature = restored.routeSignature,
                phase = restored.phase,
                arrived = restored.arrived,
                arrivedAt = restored.arrivedAt,
                arrivalCandidateSince = restored.arrivalCandidateSince,
                arrivalAnchorLat = restored.arrivalAnchorLat,
                arrivalAnchorLon = restored.arrivalAnchorLon,
                stableSamples = restored.stableSamples,
                departureCandidateSince = restored.departureCandidateSince,
                departureSamples = restored.departureSamples,
                departureSource = restored.departureSource,
                departureMode = restored.departureMode,
                lastSample = restored.lastSample,
                arrivalAck = restored.arrivalAck,
                opbouwDeparted = restored.opbouwDeparted,
                afbouwDeparted = restored.afbouwDeparted,
                arrivalZoneSince = restored.arrivalZoneSince
            )
            adoptComparisonPoint(restored.lastSample)
        }
    }

    /**
     * Returns the state to use for this stop. A fresh state replaces one from another route
     * signature unless it holds a durable arrival or any departure; otherwise the old state is
     * kept and re-stamped. compute runs atomically, and the lambda never returns null, so !!
     * holds.
     */
    private fun bind(route: NativeGpsRouteSnapshot, stop: NativeGpsRouteStop): State =
        states.compute(stop.dealId) { _, current ->
            if (
                current == null ||
                (current.routeSignature != route.signature &&
                    current.arrivalAck != "durable" &&
                    !current.opbouwDeparted &&
                    !current.afbouwDeparted)
            ) {
                initialState(stop, route.signature)
            } else {
                current.routeSignature = route.signature
                current
            }
        }!!

    /**
     * Enforces per-stop ordering. An older timestamp is rejected. An equal timestamp is a
     * duplicate when the sample equals the stored one, and a conflict otherwise. Only a strictly
     * newer sample is stored, and null means the caller may proceed.
     */
    private fun consumeSample(sample: NativeGpsSample, state: State): NativeGpsEvaluation? {
        val previous = state.lastSample
        if (previous != null && sample.timestampMs < previous.timestampMs)
            return NativeGpsEvaluation("rejected", "older_sample")
        if (previous != null && sample.timestampMs == previous.timestampMs)
            return if (sample == previous) {
                NativeGpsEvaluation("duplicate", "exact_repeat")
            } else {
                NativeGpsEvaluation("rejected", "equal_timestamp_conflict")
            }
        state.lastSample = sample
        return null
    }

    /**
     * Seeds state from the stop's stored fields. A stored arrival for the current phase counts as
     * already durable. When phase is null, teardownArrival is the field read. The anchor is left
     * null.
     */
    private fun initialState(stop: NativeGpsRouteStop, routeSignature: String): State {
        val phase = resolvePhase(stop)
        val persistedArrival = if (phase == "opbouw") stop.setupArrival else stop.teardownArrival
        return State(
            routeSignature = routeSignature,
            phase = phase,
            arrived = persistedArrival != null,
            arrivedAt = parseStoredTimestamp(persistedArrival),
            arrivalAck = if (persistedArrival != null) "durable" else "none",
            opbouwDeparted = stop.setupDeparture != null,
            afbouwDeparted = stop.teardownDeparture != null
        )
    }

    private fun evaluateArrival(
        stop: NativeGpsRouteStop,
        state: State,
        sample: NativeGpsSample,
        distance: Double,
        phase: String,
        routeScope: String
    ): NativeGpsEvaluation {
        val speed = sample.speedMps
        // A missing speed does not cause a reset; only a known speed above 2 m/s does.
        if (distance > ARRIVAL_ZONE_RADIUS_M || speed != null && speed > ARRIVAL_MAX_SPEED_MPS) {
            resetArrival(state)
            return NativeGpsEvaluation("accepted", "outside_arrival")
        }

        // Iedere poging die deze fase in de zone binnengaat, krijgt eigen
        // lingertijd.
        val phaseZoneSince = state.arrivalZoneSince ?: sample.timestampMs
        state.arrivalZoneSince = phaseZoneSince
        // Worked example: a fix at t=0 within 30 m sets the anchor and count 1. A fix at t=10 s
        // within 15 m of it raises the count to 2, but 10 s is under 15 s. A fix at t=16 s gives 3
        // samples and 16 s, so it is stable.
        val stable = if (distance <= ARRIVAL_RADIUS_M) {
            val anchorLat = state.arrivalAnchorLat
            val anchorLon = state.arrivalAnchorLon
            if (anchorLat != null && anchorLon != null &&
                distanceM(sample.latitude, sample.longitude, anchorLat, anchorLon) <= ARRIVAL_STABLE_RADIUS_M
            ) {
                state.stableSamples += 1
            } else {
                state.arrivalCandidateSince = sample.timestampMs
                state.arrivalAnchorLat = sample.latitude
                state.arrivalAnchorLon = sample.longitude
                state.stableSamples = 1
            }
            state.stableSamples >= ARRIVAL_MIN_SAMPLES &&
                sample.timestampMs - (state.arrivalCandidateSince ?: sample.timestampMs) >= ARRIVAL_MIN_STABLE_MS
        } else {
            // Between 30 and 150 m the stability path restarts, but the zone timer keeps running.
            state.stableSamples = 0
            state.arrivalCandidateSince = null
            state.arrivalAnchorLat = null
            state.arrivalAnchorLon = null
            false
        }
        // Na 2 minuten in de zone geldt de aankomst, ongeacht het
        // kandidatenpad.
        val dwellReached = sample.timestampMs - phaseZoneSince >= ARRIVAL_MAX_ZONE_MS
        if (!stable && !dwellReached) return NativeGpsEvaluation("accepted", "arrival_candidate")
        // Arrival is set durable directly, and the anchor moves to this fix so that departure
        // movement is measured from where the vehicle actually stopped.
        state.arrivalZoneSince = null
        state.arrived = true
        state.arrivedAt = sample.timestampMs
        state.arrivalAck = "durable"
        // Verankeer expliciet op de arrivalplek.
        state.arrivalAnchorLat = sample.latitude
        state.arrivalAnchorLon = sample.longitude
        state.departureCandidateSince = null
        state.departureSamples = 0
        return NativeGpsEvaluation(
            "accepted",
            "arrival",
            NativeGpsTransition(stop.dealId, phase, "arrival", sample.timestampMs, routeScope)
        )
    }

    private fun evaluateDeparture(
        stop: NativeGpsRouteStop,
        state: State,
        sample: NativeGpsSample,
        stopDistance: Double,
        phase: String,
        routeScope: String
    ): NativeGpsEvaluation {
        // Milliseconds since arrival, clamped at 0. This is also 0 when arrivedAt is null, for
        // example when a stored timestamp failed to parse.
        val stopped = max(0L, sample.timestampMs - (state.arrivedAt ?: sample.timestampMs))
        val speed = sample.speedMps
        // States built by initialState have no anchor. A slow fix within 150 m of the stop
        // supplies one, and no departure is judged on that sample.
        if (
            state.arrivalAnchorLat == null &&
            stopDistance <= ARRIVAL_ZONE_RADIUS_M &&
            speed != null &&
            speed <= ARRIVAL_MAX_SPEED_MPS
        ) {
            // Zonder arrival-anchor: verankeer op de huidige plek zolang het
            // voertuig stilstaat bij de stop.
            state.arrivalAnchorLat = sample.latitude
            state.arrivalAnchorLon = sample.longitude
            resetDeparture(state, "departure_not_ready")
            return NativeGpsEvaluation("accepted", "departure_not_ready")
        }
        val anchorLat = state.arrivalAnchorLat
        val anchorLon = state.arrivalAnchorLon
        val hasAnchor = anchorLat != null && anchorLon != null
        // With an anchor, being within 30 m of the stop always resets departure progress.
        if (hasAnchor && stopDistance <= ARRIVAL_RADIUS_M) {
            resetDeparture(state, "departure_not_ready")
            return NativeGpsEvaluation("accepted", "departure_not_ready")
        }
        val anchorDistance = if (anchorLat != null && anchorLon != null) {
            distanceM(sample.latitude, sample.longitude, anchorLat, anchorLon)
        } else {
            stopDistance
        }
        // Movement is discounted by the reported accuracy. For example, 60 m from the anchor with
        // 20 m accuracy counts as 40 m, which passes the 35 m motion minimum.
        val movementSinceArrival = max(0.0, anchorDistance - sample.accuracyM)

        val minimumMovement: Double
        val quarantineRadius: Double
        val confirmDurationMs: Long
        val minimumStopped: Long
        val minimumSamples: Int
        val source: String
        if (hasAnchor) {
            // No speed selects anchor_fallback. A known speed below 2.5 m/s resets progress, and
            // the negated comparison also resets it for NaN.
            source = if (speed == null) {
                "anchor_fallback"
            } else {
                if (!(speed >= DEPARTURE_SPEED_MPS)) {
                    resetDeparture(state, "departure_not_ready")
                    return NativeGpsEvaluation("accepted", "departure_not_ready")
                }
                "motion"
            }
            val motion = source == "motion"
            minimumMovement = if (motion) MOTION_MIN_MOVEMENT_M else ANCHOR_MIN_MOVEMENT_M
            quarantineRadius = if (motion) DEPARTING_MOTION_RADIUS_M else ANCHOR_FALLBACK_RADIUS_M
            confirmDurationMs = if (motion) MOTION_CONFIRM_MS else ANCHOR_CONFIRM_MS
            minimumSamples = MIN_DEPARTURE_SAMPLES
            minimumStopped = 0L
        } else {
            // Without an anchor, a missing speed counts as 0, so a departure needs a reported
            // speed of at least 1 m/s.
            if ((speed ?: 0.0) < DEPARTURE_FALLBACK_SPEED_MPS) {
                resetDeparture(state, "departure_speed_low")
                return NativeGpsEvaluation("accepted", "departure_speed_low")
            }
            source = "legacy_geofence"
            minimumMovement = GEOFENCE_RADIUS_M
            confirmDurationMs = DEPARTURE_CONFIRM_MS
            minimumStopped = MIN_STATIONARY_MS
            minimumSamples = DEPARTURE_CONFIRM_SAMPLES
            quarantineRadius = GEOFENCE_RADIUS_M
        }

        // This uses the raw anchor distance, not the accuracy-discounted one.
        if (anchorDistance < STATIONARY_RADIUS_M) {
            resetDeparture(state, "departure_not_ready", mode = "stationary")
            return NativeGpsEvaluation("accepted", "departure_not_ready")
        }
        // Only the legacy path has a nonzero minimum, 3 minutes since arrival.
        if (stopped < minimumStopped) {
            val mode = if (anchorDistance >= REPOSITIONING_RADIUS_M) "repositioning" else "stationary"
            resetDeparture(state, "departure_not_ready", mode = mode)
            return NativeGpsEvaluation("accepted", "departure_not_ready")
        }
        if (movementSinceArrival < minimumMovement) {
            resetDeparture(state, "departure_not_ready")
            return NativeGpsEvaluation("accepted", "departure_not_ready")
        }

        // Switching source, such as from motion to anchor_fallback, restarts the candidate clock
        // and the sample count.
        if (state.departureSource != source) {
            state.departureSource = source
            state.departureCandidateSince = sample.timestampMs
            state.departureSamples = 1
        } else {
            state.departureSamples += 1
        }
        state.departureMode = "departing_candidate"
        val candidateSince = state.departureCandidateSince ?: sample.timestampMs
        // Worked example for motion: a candidate 80 m from the anchor after accuracy, 12 s after
        // the first candidate fix, with 3 samples, passes 75 m, 12 s and 3 samples.
        if (
            movementSinceArrival < quarantineRadius ||
            sample.timestampMs - candidateSince < confirmDurationMs ||
            state.departureSamples < minimumSamples
        ) {
            return NativeGpsEvaluation("accepted", "departure_candidate")
        }
        // When anchored, the stop itself must also be beyond the quarantine after the accuracy
        // discount, and failing that resets progress.
        val candidateDistance = max(0.0, stopDistance - sample.accuracyM)
        if (hasAnchor && candidateDistance < quarantineRadius) {
            resetDeparture(state, "departure_not_ready")
            return NativeGpsEvaluation("accepted", "departure_not_ready")
        }
        // A departed flag makes resolvePhase advance from opbouw to afbouw, or to null, which
        // finishes the stop.
        if (phase == "opbouw") state.opbouwDeparted = true
        if (phase == "afbouw") state.afbouwDeparted = true
        // Een confirmed departure sluit de actuele arrival. Als dezelfde fase later
        // opnieuw bezocht wordt, moeten ACK, fysieke zone-timer en ankerplaats vers
        // beginnen; anders kan een tweede bezoek direct oude durability erven.
        state.arrived = false
        state.arrivalAck = "none"
        resetArrival(state)
        state.departureCandidateSince = null
        state.departureSamples = 0
        state.departureMode = "departed"
        // The departure transition also reports the source, the raw anchor distance and the
        // milliseconds since arrival.
        return NativeGpsEvaluation(
            "accepted",
            "departure",
            NativeGpsTransition(
                stop.dealId,
                phase,
                "departure",
                sample.timestampMs,
                routeScope,
                source,
                anchorDistance,
                stopped
            )
        )
    }

    /**
     * Clears the arrival attempt, including the zone timer, but leaves arrived and arrivalAck as
     * they are.
     */
    private fun resetArrival(state: State) {
        state.arrivalZoneSince = null
        state.arrivalCandidateSince = null
        state.arrivalAnchorLat = null
        state.arrivalAnchorLon = null
        state.stableSamples = 0
    }

    /**
     * Clears the departure candidate. The mode defaults to "stationary".
     */
    private fun resetDeparture(
        state: State,
        reason: String,
        mode: String = "stationary"
    ): NativeGpsEvaluation {
        state.departureCandidateSince = null
        state.departureSamples = 0
        state.departureSource = null
        state.departureMode = mode
        return NativeGpsEvaluation("accepted", reason)
    }

    /**
     * The phase is opbouw until a setup departure is known from the stop or from state, then
     * afbouw until a teardown departure is known, then null.
     */
    private fun resolvePhase(stop: NativeGpsRouteStop): String? {
        val state = states[stop.dealId]
        val setupFinished = stop.setupDeparture != null || state?.opbouwDeparted == true
        if (!setupFinished) return "opbouw"
        val teardownFinished = stop.teardownDeparture != null || state?.afbouwDeparted == true
        return if (!teardownFinished) "afbouw" else null
    }

    /**
     * A pending arrival keeps its phase. A stop with no departure evidence at all jumps to afbouw
     * once the event time check passes. Otherwise the phase comes from resolvePhase.
     */
    private fun resolveNewArrivalPhase(
        stop: NativeGpsRouteStop,
        state: State,
        timestampMs: Long
    ): String? {
        if (state.arrivalAck == "pending" && state.phase != null) return state.phase
        val noDepartureEvidence = !state.opbouwDeparted &&
            !state.afbouwDeparted &&
            stop.setupDeparture == null &&
            stop.teardownDeparture == null
        if (noDepartureEvidence && NativeGpsEventTime.isAtOrAfterEventEnd(stop, timestampMs)) {
            // Zonder vertrekbewijs van een fase geldt op of na het einde van
            // het event de afbouw.
            return "afbouw"
        }
        return resolvePhase(stop)
    }

    /**
     * Parses an ISO local date-time without offset in the Amsterdam zone. Unparsable text yields
     * null instead of throwing.
     */
    private fun parseStoredTimestamp(value: String?): Long? {
        if (value == null) return null
        return try {
            LocalDateTime
                .parse(value)
                .atZone(AMSTERDAM)
                .toInstant()
                .toEpochMilli()
        } catch (e: RuntimeException) {
            null
        }
    }

    /**
     * Haversine great-circle distance on a 6,371 km sphere; min(1.0, ...) guards asin against
     * rounding just above 1. For example, 0.001° of latitude gives about 111 m.
     */
    internal fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val radius = 6371000.0
        val phi1 = lat1 * Math.PI / 180.0
        val phi2 = lat2 * Math.PI / 180.0
        val deltaPhi = (lat2 - lat1) * Math.PI / 180.0
        val deltaLambda = (lon2 - lon1) * Math.PI / 180.0
        val a = sin(deltaPhi / 2).pow(2) + cos(phi1) * cos(phi2) * sin(deltaLambda / 2).pow(2)
        return radius * 2 * asin(min(1.0, sqrt(a)))
    }
}
