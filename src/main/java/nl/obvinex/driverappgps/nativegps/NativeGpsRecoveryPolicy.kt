/*
 * Computes exponential backoff delays for GPS recovery, resetting when a provider callback
 * arrives.
 */
package nl.obvinex.driverappgps.nativegps

class NativeGpsRecoveryPolicy(
    private val initialDelayMs: Long = 5_000L,
    private val maxDelayMs: Long = 60_000L
) {
    var attempt: Int = 0
        private set

    /**
     * Doubles from the initial delay once per prior attempt, capped: attempts 0, 1 and 4 give
     * 5000, 10000 and 60000 ms.
     */
    fun nextDelayMs(): Long {
        var delay = initialDelayMs
        repeat(attempt.coerceAtMost(30)) {
            delay = (delay * 2).coerceAtMost(maxDelayMs)
        }
        attempt += 1
        return delay
    }

    fun onProviderCallback() {
        attempt = 0
    }
}
