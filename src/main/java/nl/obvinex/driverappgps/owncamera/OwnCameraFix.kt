/*
 * Holds one location fix with its accuracy, age and measurement time.
 */
package nl.obvinex.driverappgps.owncamera

data class OwnCameraFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val ageMs: Long,
    val measuredAtMs: Long,
)
