/*
 * Pairs a queue action with a short reason string explaining why it was chosen.
 */
package nl.obvinex.driverappgps.nativegps

data class NativeGpsQueueDecision(
    val action: NativeGpsQueueAction,
    val reason: String,
)
