/*
 * Holds one sync outcome for a deal: its phase, decision, reason, and pending and dead-letter
 * counts.
 */
package nl.obvinex.driverappgps.nativegps

data class NativeGpsSyncEvent(
    val eventId: String,
    val dealId: Long,
    val eventType: String,
    val phase: String,
    val timestamp: String,
    val durable: Boolean,
    val decision: String,
    val reason: String,
    val pendingCount: Int,
    val deadLetterCount: Int,
)
