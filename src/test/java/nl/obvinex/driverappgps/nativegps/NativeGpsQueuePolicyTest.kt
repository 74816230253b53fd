/*
 * Checks how NativeGpsQueuePolicy.classify turns one delivery result (status, body and transport
 * failure) into a queue action with a reason. The possible actions are complete, retry, refresh
 * credentials and dead-letter. A 200 completes only when its body is a successful, durable
 * acknowledgement that echoes this payload's event id, type and phase.
 */
package nl.obvinex.driverappgps.nativegps

import nl.obvinex.driverappgps.nativegps.NativeGpsQueueAction.COMPLETE
import nl.obvinex.driverappgps.nativegps.NativeGpsQueueAction.DEAD_LETTER
import nl.obvinex.driverappgps.nativegps.NativeGpsQueueAction.REFRESH_AUTH
import nl.obvinex.driverappgps.nativegps.NativeGpsQueueAction.RETRY
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class NativeGpsQueuePolicyTest {
    private val payload = NativeGpsEventPayload("event-0001", 42, "arrival", "opbouw", 52.0, 5.0, 5.0, 1L, null, "gpsroutev1.a.b")

    /**
     * classify reduces the policy's verdict to an action and reason pair so that each case fits on
     * one assertion.
     */
    private fun classify(status: Int?, body: String? = null, failure: String? = null) =
        NativeGpsQueuePolicy.classify(NativeGpsTransportResult(status, body, failure), payload).let { it.action to it.reason }

    /**
     * ack builds a 200 body with success true and a data object that echoes the identity fields.
     * It adds the decision and durable flag, plus a reason when one is given.
     */
    private fun ack(
        decision: String,
        durable: Boolean,
        eventId: String = payload.eventId,
        eventType: String = payload.eventType,
        phase: String = payload.phase,
        reason: String? = null,
    ) = classify(
        200,
        JSONObject().put("success", true).put(
            "data",
            JSONObject().put("event_id", eventId).put("event_type", eventType).put("phase", phase)
                .put("decision", decision).put("durable", durable).apply { reason?.let { put("reason", it) } },
        ).toString(),
    )

    @Test
    fun httpOutcomesMapToQueueActions() {
        // A transport failure wins over a 200 status, and a null status counts as a transport
        // error.
        assertEquals(RETRY to "timeout", classify(200, "{}", failure = "timeout"))
        assertEquals(RETRY to "transport_error", classify(null))
        assertEquals(REFRESH_AUTH to "http_401", classify(401))
        assertEquals(DEAD_LETTER to "http_403", classify(403))
        // Timeout, rate-limit and server errors retry, while redirects and other client errors are
        // dead-lettered. Only 401 asks for a credential refresh, and 403 is final.
        for (status in listOf(408, 429, 500, 503)) assertEquals(RETRY to "http_$status", classify(status))
        for (status in listOf(301, 400, 404, 422)) assertEquals(DEAD_LETTER to "http_$status", classify(status))
        // A body that is not JSON and a 204 with no body are both invalid. A body without success
        // true is unsuccessful, and success true without data is invalid again.
        assertEquals(RETRY to "response_invalid", classify(200, "not json"))
        assertEquals(RETRY to "response_invalid", classify(204))
        assertEquals(RETRY to "response_unsuccessful", classify(200, "{\"data\":{}}"))
        assertEquals(RETRY to "response_invalid", classify(200, "{\"success\":true}"))
    }

    @Test
    fun onlyADurableAckForThisEventCompletes() {
        assertEquals(COMPLETE to "accepted", ack("accepted", durable = true))
        assertEquals(COMPLETE to "already_applied", ack("already_applied", durable = true))
        // A different event id or event type counts as an identity mismatch; the phase is compared
        // separately and has its own reason.
        assertEquals(RETRY to "response_identity_mismatch", ack("accepted", durable = true, eventId = "event-0002"))
        assertEquals(RETRY to "response_identity_mismatch", ack("accepted", durable = true, eventType = "departure"))
        assertEquals(RETRY to "response_phase_mismatch", ack("accepted", durable = true, phase = "afbouw"))
        // A non-durable accept with the wrong phase reports durable_ack_invalid, not a phase
        // mismatch, so durability is checked before the phase. A durable "rejected" is invalid
        // too.
        assertEquals(RETRY to "durable_ack_invalid", ack("accepted", durable = false, phase = "afbouw"))
        assertEquals(RETRY to "durable_ack_invalid", ack("rejected", durable = true))
        // retry_later uses the server's reason when it gives one, otherwise the decision itself; a
        // non-durable rejection is dead-lettered the same way.
        assertEquals(RETRY to "server_busy", ack("retry_later", durable = false, reason = "server_busy"))
        assertEquals(RETRY to "retry_later", ack("retry_later", durable = false))
        assertEquals(DEAD_LETTER to "deal_closed", ack("rejected", durable = false, reason = "deal_closed"))
        assertEquals(DEAD_LETTER to "rejected", ack("rejected", durable = false))
    }
}
