package nl.obvinex.driverappgps.nativegps

internal fun evaluateNativeGpsStartGate(
  capabilityEnabled: Boolean,
  sessionActive: Boolean,
  sessionConfigured: Boolean,
  permissionsGranted: Boolean,
): NativeGpsStartGateDecision = when {
  // The first failing check decides. For example, a disabled capability returns DISABLED even when
  // permissions are also missing.
  !capabilityEnabled -> NativeGpsStartGateDecision.DISABLED
  !sessionActive -> NativeGpsStartGateDecision.SESSION_REQUIRED
  !sessionConfigured -> NativeGpsStartGateDecision.GPS_SESSION_REQUIRED
  !permissionsGranted -> NativeGpsStartGateDecision.REQUEST_PERMISSIONS
  else -> NativeGpsStartGateDecision.START
}
