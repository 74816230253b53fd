/*
 * Holds one dealId's persisted GPS state as immutable values: arrival and departure timing, sample
 * counts and the last sample; the defaulted trailing fields may be left out by callers.
 */
package nl.obvinex.driverappgps.nativegps

data class NativeGpsPersistedState(
    val dealId: Long,
    val routeSignature: String,
    val phase: String?,
    val arrived: Boolean,
    val arrivedAt: Long?,
    val arrivalCandidateSince: Long?,
    val arrivalAnchorLat: Double?,
    val arrivalAnchorLon: Double?,
    val stableSamples: Int,
    val departureCandidateSince: Long?,
    val departureSamples: Int,
    val departureSource: String?,
    val departureMode: String,
    val lastSample: NativeGpsSample?,
    val arrivalAck: String = "none",
    val opbouwDeparted: Boolean = false,
    val afbouwDeparted: Boolean = false,
    val arrivalZoneSince: Long? = null
)
