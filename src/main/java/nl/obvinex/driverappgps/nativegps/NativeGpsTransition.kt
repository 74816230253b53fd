/*
 * Describes one phase change for a deal at a sample time, with optional trigger and anchor
 * details.
 */
package nl.obvinex.driverappgps.nativegps

data class NativeGpsTransition(
    val dealId: Long,
    val phase: String,
    val eventType: String,
    val sampleTimestampMs: Long,
    val routeScope: String,
    val triggerSource: String? = null,
    val distanceFromAnchorM: Double? = null,
    val anchorAgeMs: Long? = null,
)
