/*
 * Tracks one native GPS run: start resets the callback count and stop reason, callbacks are
 * counted only while running, and stop ends the run with one of the listed permanent reasons.
 */
package nl.obvinex.driverappgps.nativegps

class NativeGpsLifecycleState {
    var running: Boolean = false
        private set
    var callbackCount: Long = 0
        private set
    var stopReason: String? = null
        private set

    fun start(): Boolean {
        if (running) {
            return false
        }
        running = true
        callbackCount = 0
        stopReason = null
        return true
    }

    fun onLocationCallback() {
        if (running) {
            callbackCount += 1
        }
    }

    fun onBackground() {
        // Bewust geen runtime-stop.
    }

    fun stop(reason: String): Boolean {
        // The reason check runs before the running test, so an unlisted reason throws
        // IllegalArgumentException even when already stopped.
        require(reason in PERMANENT_STOP_REASONS) { "NATIVE_GPS_STOP_REASON_REJECTED" }
        if (!running) {
            return false
        }
        running = false
        stopReason = reason
        return true
    }

    private companion object {
        val PERMANENT_STOP_REASONS = setOf("session_ended", "task_removed", "service_destroyed")
    }
}
