/*
 * Declares a suspending delivery contract for event payloads and a module-internal UTF-8 JSON
 * media type.
 */
package nl.obvinex.driverappgps.nativegps

import okhttp3.MediaType.Companion.toMediaType

internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

interface NativeGpsTransport {
    suspend fun deliver(payload: NativeGpsEventPayload, token: String): NativeGpsTransportResult
}
