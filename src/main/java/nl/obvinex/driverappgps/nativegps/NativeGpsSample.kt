package nl.obvinex.driverappgps.nativegps

/**
 * One position fix. Because speedMps is nullable, a missing speed stays distinct from zero.
 */
data class NativeGpsSample(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double,
    val timestampMs: Long,
    val speedMps: Double?,
    val simulated: Boolean,
)
