package nl.obvinex.driverappgps.nativegps

import kotlin.math.max

fun isImplausibleJump(sample: NativeGpsSample, previous: NativeGpsSample?): Boolean {
    if (previous == null) return false
    // Example: 1000 m in 10 s with 20 m accuracy on each fix gives (1000-40)/10 = 96 m/s, which is
    // flagged.
    val elapsedSeconds = (sample.timestampMs - previous.timestampMs) / 1000.0
    // Fixes at the same time or earlier than the previous one are never flagged.
    if (elapsedSeconds <= 0.0) return false
    // Distance that cannot be explained by the accuracy radius of either fix.
    val unavoidable = NativeGpsDecisionEngine.distanceM(
        sample.latitude,
        sample.longitude,
        previous.latitude,
        previous.longitude,
    ) - max(0.0, sample.accuracyM) - max(0.0, previous.accuracyM)
    // Faster than 70 m/s counts as implausible.
    return unavoidable / elapsedSeconds > 70.0
}
