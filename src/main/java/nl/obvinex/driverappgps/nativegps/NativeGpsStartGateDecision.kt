package nl.obvinex.driverappgps.nativegps

/**
 * Result of the start gate check. Each evaluation yields exactly one of these values.
 */
enum class NativeGpsStartGateDecision {
    DISABLED,
    SESSION_REQUIRED,
    GPS_SESSION_REQUIRED,
    REQUEST_PERMISSIONS,
    START,
}
