/*
 * Pins the verdict evaluateNativeGpsSampleQuality gives one fix at a fixed clock. sample varies
 * one field at a time from valid defaults, and verdict folds usable, status and reason into one
 * list, so each case is a single assertion.
 */
package nl.obvinex.driverappgps.nativegps

import org.junit.Assert.assertEquals
import org.junit.Test

class NativeGpsSampleQualityTest {
    private val now = 1_700_000_000_000L

    private fun sample(
        latitude: Double = 52.0,
        longitude: Double = 5.0,
        accuracyM: Double = 10.0,
        timestampMs: Long = now,
        simulated: Boolean = false,
    ) = NativeGpsSample(latitude, longitude, accuracyM, timestampMs, null, simulated)

    private fun verdict(sample: NativeGpsSample) =
        evaluateNativeGpsSampleQuality(sample, now).let { listOf(it.usable, it.status, it.reason) }

    @Test
    fun firstFailingRuleDecidesReasonAndStatus() {
        // A mock fix with a bad latitude still reports mock_location, so the mock check runs
        // before the coordinate check.
        assertEquals(listOf(false, "recovering", "mock_location"), verdict(sample(latitude = 91.0, simulated = true)))
        assertEquals(listOf(false, "recovering", "invalid_coordinates"), verdict(sample(latitude = 91.0, accuracyM = Double.NaN)))
        assertEquals(listOf(false, "recovering", "invalid_coordinates"), verdict(sample(longitude = Double.POSITIVE_INFINITY)))
        assertEquals(listOf(false, "recovering", "accuracy_missing"), verdict(sample(accuracyM = Double.NaN, timestampMs = 0L)))
        assertEquals(listOf(false, "recovering", "accuracy_missing"), verdict(sample(accuracyM = -1.0)))
        // 120 001 ms is 1 ms past the age limit; with 80 m accuracy it reports stale_sample, so
        // age is judged before accuracy.
        assertEquals(listOf(false, "recovering", "stale_sample"), verdict(sample(accuracyM = 80.0, timestampMs = now - 120_001L)))
        assertEquals(listOf(false, "recovering", "future_sample"), verdict(sample(accuracyM = 80.0, timestampMs = now + 30_001L)))
        // Poor accuracy alone only degrades the fix, while every earlier reason makes it
        // recovering.
        assertEquals(listOf(false, "degraded", "poor_accuracy"), verdict(sample(accuracyM = 50.5)))
        assertEquals(listOf(true, "active", null), verdict(sample()))
    }

    @Test
    fun limitsThemselvesAreStillUsable() {
        assertEquals(listOf(true, "active", null), verdict(sample(latitude = -90.0, longitude = 180.0, timestampMs = now - 120_000L)))
        assertEquals(listOf(true, "active", null), verdict(sample(accuracyM = 50.0, timestampMs = now + 30_000L)))
    }

    @Test
    fun accuracyBucketFollowsTheAccuracy() {
        // NaN or negative gives unknown, up to 20 m good, up to 50 m fair, and above that poor,
        // each bound inclusive.
        val buckets = listOf(Double.NaN, -3.0, 0.0, 20.0, 20.1, 50.0, 50.1).map {
            evaluateNativeGpsSampleQuality(sample(accuracyM = it), now).accuracyBucket
        }
        assertEquals(listOf("unknown", "unknown", "good", "good", "fair", "fair", "poor"), buckets)
    }
}
