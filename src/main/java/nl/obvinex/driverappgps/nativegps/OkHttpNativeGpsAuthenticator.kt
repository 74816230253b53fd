/*
 * Exchanges a refresh token for a new credential set by POSTing a fixed contract version to the
 * refresh path under the base URL. The refresh token is sent as a bearer header, and the `data`
 * object of the JSON reply supplies all five credential strings. Any failure along the way yields
 * null instead of an exception, whether it is a network error, a non-2xx status, unparsable JSON
 * or a missing key.
 */
package nl.obvinex.driverappgps.nativegps

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class OkHttpNativeGpsAuthenticator(
    baseUrl: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build(),
) : NativeGpsAuthenticator {
    private val endpoint = baseUrl + "/gps-native-refresh"

    override suspend fun refresh(refreshToken: String): NativeGpsRefreshedCredentials? {
        val request =
            Request.Builder()
                .url(endpoint)
                .header("Authorization", "Bearer $refreshToken")
                .header("Accept", "application/json")
                .post("{\"contract_version\":3}".toRequestBody(JSON_MEDIA_TYPE))
                .build()

        val response =
            try {
                client.newCall(request).execute()
            } catch (_: Exception) {
                return null
            }

        return try {
            response.use {
                // The return inside `use` still closes the response, because `use` is inline. Any
                // status outside 200 to 299, for example 401, yields null.
                if (it.code !in 200..299) {
                    return null
                }

                // An absent body becomes an empty string, which JSONObject rejects, so it ends in
                // the catch below and yields null.
                val body = JSONObject(it.body?.string().orEmpty())
                val data = body.getJSONObject("data")

                NativeGpsRefreshedCredentials(
                    data.getString("token"),
                    data.getString("expires_at"),
                    data.getString("refresh_token"),
                    data.getString("refresh_expires_at"),
                    data.getString("session_fingerprint"),
                )
            }
        } catch (_: Exception) {
            null
        }
    }
}
