/*
 * Holds a saved location fix with accuracy and measurement time.
 */
package nl.obvinex.driverappgps.owncamera

data class StoredFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val measuredAtMs: Long,
)
