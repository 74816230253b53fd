/*
 * Sends one GPS event payload, serialized by its `toJson`, to the sync path under the base URL
 * with the access token as a bearer header. Whatever status comes back is returned with its body,
 * so callers decide what a 4xx or 5xx means. Only I/O errors, whether on sending or on reading the
 * body, become a result with no status and the `transport_error` label.
 */
package nl.obvinex.driverappgps.nativegps

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class OkHttpNativeGpsTransport(
    baseUrl: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build(),
) : NativeGpsTransport {
    private val endpoint = baseUrl + "/gps-sync"

    override suspend fun deliver(payload: NativeGpsEventPayload, token: String): NativeGpsTransportResult {
        val request =
            Request.Builder()
                .url(endpoint)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .post(payload.toJson().toRequestBody(JSON_MEDIA_TYPE))
                .build()

        val response =
            try {
                client.newCall(request).execute()
            } catch (_: IOException) {
                return NativeGpsTransportResult(statusCode = null, body = null, transportFailure = "transport_error")
            }

        return try {
            response.use {
                // Reading the body can also throw IOException, which the catch below turns into
                // the same `transport_error` result as a failed send.
                NativeGpsTransportResult(statusCode = it.code, body = it.body?.string())
            }
        } catch (_: IOException) {
            NativeGpsTransportResult(statusCode = null, body = null, transportFailure = "transport_error")
        }
    }
}
