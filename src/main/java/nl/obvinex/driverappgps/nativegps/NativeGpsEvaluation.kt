package nl.obvinex.driverappgps.nativegps

/**
 * The decision engine's verdict on one sample; transition is set only for an arrival or departure.
 */
data class NativeGpsEvaluation(
    val decision: String,
    val reason: String,
    val transition: NativeGpsTransition? = null,
)
