/*
 * Turns an HTTP send result into a queue action: retry, refresh auth, dead-letter or complete.
 * classify first checks for a transport failure and then the status code. Only a 2xx response
 * reaches classifySuccessBody, which parses the JSON body. The body must echo the expected event
 * id and type, and also the phase when the acknowledgement is durable. Any malformed, mismatched
 * or unrecognized response falls back to RETRY rather than completing, so an event is dropped only
 * on an explicit rejection or a non-retryable status.
 */
package nl.obvinex.driverappgps.nativegps

import org.json.JSONException
import org.json.JSONObject

/** Classifies HTTP outcomes into queue actions, requiring a matching durable acknowledgement. */
object NativeGpsQueuePolicy {
    fun classify(
        result: NativeGpsTransportResult,
        expected: NativeGpsEventPayload,
    ): NativeGpsQueueDecision {
        val status = result.statusCode
        // A missing status is treated like a transport failure; the failure text becomes the
        // reason, otherwise transport_error.
        if (result.transportFailure != null || status == null) {
            return NativeGpsQueueDecision(NativeGpsQueueAction.RETRY, result.transportFailure ?: "transport_error")
        }
        return when {
            status == 401 -> NativeGpsQueueDecision(NativeGpsQueueAction.REFRESH_AUTH, "http_401")
            status == 403 -> NativeGpsQueueDecision(NativeGpsQueueAction.DEAD_LETTER, "http_403")
            // This check precedes the non-2xx rule, so for example 503 retries while 404 is
            // dead-lettered.
            status == 408 || status == 429 || status >= 500 -> NativeGpsQueueDecision(NativeGpsQueueAction.RETRY, "http_$status")
            status !in 200..299 -> NativeGpsQueueDecision(NativeGpsQueueAction.DEAD_LETTER, "http_$status")
            else -> classifySuccessBody(result.body.orEmpty(), expected)
        }
    }

    private fun classifySuccessBody(
        body: String,
        expected: NativeGpsEventPayload,
    ): NativeGpsQueueDecision {
        val data =
            try {
                val root = JSONObject(body)
                // A missing or false success flag retries. A missing data object throws and
                // retries as response_invalid.
                if (!root.optBoolean("success", false)) return NativeGpsQueueDecision(NativeGpsQueueAction.RETRY, "response_unsuccessful")
                root.getJSONObject("data")
            } catch (error: JSONException) {
                return NativeGpsQueueDecision(NativeGpsQueueAction.RETRY, "response_invalid")
            } catch (error: RuntimeException) {
                return NativeGpsQueueDecision(NativeGpsQueueAction.RETRY, "response_invalid")
            }
        // The echoed event id and type must match the queued event exactly, otherwise the event is
        // retried.
        if (data.optString("event_id") != expected.eventId || data.optString("event_type") != expected.eventType) {
            return NativeGpsQueueDecision(NativeGpsQueueAction.RETRY, "response_identity_mismatch")
        }
        val decision = data.optString("decision")
        val durable = data.optBoolean("durable", false)
        // The phase is compared only for durable acknowledgements.
        if (durable && data.optString("phase") != expected.phase) {
            return NativeGpsQueueDecision(NativeGpsQueueAction.RETRY, "response_phase_mismatch")
        }
        return when {
            // Only a durable accepted or already_applied reply completes. For example, durable
            // with retry_later falls through to durable_ack_invalid.
            durable && decision in setOf("accepted", "already_applied") ->
                NativeGpsQueueDecision(NativeGpsQueueAction.COMPLETE, decision)
            !durable && decision == "retry_later" ->
                NativeGpsQueueDecision(NativeGpsQueueAction.RETRY, data.optString("reason", "retry_later"))
            // A non-durable rejection is dead-lettered, using the server's reason when it is
            // present.
            !durable && decision == "rejected" ->
                NativeGpsQueueDecision(NativeGpsQueueAction.DEAD_LETTER, data.optString("reason", "rejected"))
            else -> NativeGpsQueueDecision(NativeGpsQueueAction.RETRY, "durable_ack_invalid")
        }
    }
}
