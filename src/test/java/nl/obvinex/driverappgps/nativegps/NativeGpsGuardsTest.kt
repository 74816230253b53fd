/*
 * Checks three small guards: the delays of the recovery backoff, the plausibility check on a jump
 * between two samples, and the order in which the start gate reports its first failing condition.
 */
package nl.obvinex.driverappgps.nativegps

import nl.obvinex.driverappgps.nativegps.NativeGpsStartGateDecision.DISABLED
import nl.obvinex.driverappgps.nativegps.NativeGpsStartGateDecision.GPS_SESSION_REQUIRED
import nl.obvinex.driverappgps.nativegps.NativeGpsStartGateDecision.REQUEST_PERMISSIONS
import nl.obvinex.driverappgps.nativegps.NativeGpsStartGateDecision.SESSION_REQUIRED
import nl.obvinex.driverappgps.nativegps.NativeGpsStartGateDecision.START
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The recovery backoff, the jump guard and the start gate. */
class NativeGpsGuardsTest {
    @Test
    fun recoveryBackoffDoublesUpToItsCapAndACallbackResetsIt() {
        // Delays start at 5 s and double on each call until capped at 60 s, because 40 s doubled
        // would be 80 s. Forty more calls still give 60 s, and a provider callback restarts the
        // sequence at 5 s.
        val policy = NativeGpsRecoveryPolicy()
        assertEquals(listOf(5_000L, 10_000L, 20_000L, 40_000L, 60_000L, 60_000L), List(6) { policy.nextDelayMs() })
        repeat(40) { policy.nextDelayMs() }
        assertEquals(60_000L, policy.nextDelayMs())
        policy.onProviderCallback()
        assertEquals(5_000L, policy.nextDelayMs())
    }

    @Test
    fun aJumpIsImplausibleOnlyBeyond70MetresASecondAfterAccuracy() {
        val start = NativeGpsSample(52.0, 5.0, 20.0, 0L, null, false)
        // northBy shifts the sample north by the given metres at 111 195 m per degree of latitude,
        // with the new time and accuracy.
        fun northBy(metres: Double, afterMs: Long, accuracy: Double = 20.0) =
            start.copy(latitude = 52.0 + metres / 111_195.0, timestampMs = afterMs, accuracyM = accuracy)
        // 1000 m in 10 s exceeds 70 m/s even after allowing for the 20 m accuracy, while 700 m in
        // 10 s stays under. A 300 m accuracy absorbs enough of the 1000 m to pass. Zero or
        // negative elapsed time, or no previous sample, never counts as a jump.
        assertTrue(isImplausibleJump(northBy(1_000.0, 10_000L), start))
        assertFalse(isImplausibleJump(northBy(700.0, 10_000L), start))
        assertFalse(isImplausibleJump(northBy(1_000.0, 10_000L, accuracy = 300.0), start))
        assertFalse(isImplausibleJump(northBy(50_000.0, 0L), start))
        assertFalse(isImplausibleJump(northBy(50_000.0, -5_000L), start))
        assertFalse(isImplausibleJump(northBy(50_000.0, 10_000L), null))
    }

    @Test
    fun startGateTakesTheFirstFailingCheck() {
        // The gate checks, in order, whether tracking is enabled, whether the session is active,
        // whether there is a GPS session and whether permissions are granted; the first false
        // value decides the result.
        assertEquals(DISABLED, evaluateNativeGpsStartGate(false, false, false, false))
        assertEquals(SESSION_REQUIRED, evaluateNativeGpsStartGate(true, false, false, false))
        assertEquals(GPS_SESSION_REQUIRED, evaluateNativeGpsStartGate(true, true, false, false))
        assertEquals(REQUEST_PERMISSIONS, evaluateNativeGpsStartGate(true, true, true, false))
        assertEquals(START, evaluateNativeGpsStartGate(true, true, true, true))
    }
}
