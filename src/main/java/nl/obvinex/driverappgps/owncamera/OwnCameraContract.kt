package nl.obvinex.driverappgps.owncamera

/** A fix older than this never rides into a capture. */
const val OWN_CAMERA_MAX_AGE_MS = 30_000L

/** Fix validation: stale, future or out-of-range fixes never attach. */
fun freshFix(
    latitude: Double,
    longitude: Double,
    accuracyMeters: Float,
    ageMs: Long,
    measuredAtMs: Long,
): OwnCameraFix? {
    if (ageMs < 0 || ageMs > OWN_CAMERA_MAX_AGE_MS) return null
    if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) return null
    return OwnCameraFix(latitude, longitude, accuracyMeters, ageMs, measuredAtMs)
}

/** Age is measured at the shutter press. */
fun fixAtShutter(stored: StoredFix?, shutterAtMs: Long): OwnCameraFix? {
    stored ?: return null
    return freshFix(stored.latitude, stored.longitude, stored.accuracyMeters,
        ageMs = shutterAtMs - stored.measuredAtMs, stored.measuredAtMs)
}
