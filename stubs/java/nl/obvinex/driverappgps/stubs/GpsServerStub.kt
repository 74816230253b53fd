// Stand-in for the GPS backend, which is not part of this app: the two endpoints that
// OkHttpNativeGpsTransport (gps-sync) and OkHttpNativeGpsAuthenticator (gps-native-refresh) call,
// on a loopback port. It keeps the events it acknowledges and knows the tokens it issued.
// Tokens that the page hands to setGpsSession are accepted in the form gpsv1.<fingerprint>.<any>
// and gpsr1.<fingerprint>.<any>, the fingerprint being the session's 32 hex characters.
package nl.obvinex.driverappgps.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class GpsServerStub(baseUrl: String, private val log: (String) -> Unit = ::println) : AutoCloseable {
    private val base = URI(baseUrl).path.trimEnd('/')
    private val server: HttpServer
    /** The events it acknowledged as accepted, by event id. */
    val events = ConcurrentHashMap<String, JSONObject>()
    private val retired = ConcurrentHashMap.newKeySet<String>()
    private val accessTokens = ConcurrentHashMap<String, MutableSet<String>>()

    init {
        val uri = URI(baseUrl)
        require(InetAddress.getByName(uri.host).isLoopbackAddress) { "The GPS server stand-in serves loopback only: $baseUrl" }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName(uri.host), uri.port), 0)
        server.createContext("/") { exchange -> exchange.use(::handle) }
        server.start()
        log("gps-server: listening on $baseUrl")
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        // Repeated slashes read as one, as the usual front web server does.
        val path = exchange.requestURI.path.replace(Regex("/+"), "/")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, answer) = when {
            exchange.requestMethod != "POST" -> 405 to failure("method_not_allowed")
            path == "$base/gps-sync" -> sync(token, body)
            path == "$base/gps-native-refresh" -> refresh(token)
            else -> 404 to failure("not_found")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sync(token: String, body: String): Pair<Int, JSONObject> {
        val fingerprint = fingerprintOf(token, "gpsv1.")
        if (fingerprint == null || token in retired) {
            log("gps-server: gps-sync refused token -> 401")
            return 401 to failure("token_rejected")
        }
        accessTokens.getOrPut(fingerprint) { ConcurrentHashMap.newKeySet() }.add(token)
        val event = try {
            JSONObject(body)
        } catch (_: Exception) {
            JSONObject()
        }
        val eventId = event.optString("event_id")
        val reason = rejection(event)
        val decision = when {
            reason != null -> "rejected"
            events.putIfAbsent(eventId, event) != null -> "already_applied"
            else -> "accepted"
        }
        log(
            "gps-server: gps-sync ${event.optString("event_type")}/${event.optString("phase")} deal " +
                "${event.optLong("deal_id")} event $eventId -> $decision" +
                (reason?.let { " ($it)" } ?: if (decision == "accepted") " and stored" else ""),
        )
        val data = JSONObject()
            .put("event_id", eventId)
            .put("event_type", event.optString("event_type"))
            .put("phase", event.optString("phase"))
            .put("decision", decision)
            .put("durable", reason == null)
        reason?.let { data.put("reason", it) }
        return 200 to JSONObject().put("success", true).put("data", data)
    }

    /** The app's event contract: id, deal, type, phase and route scope. */
    private fun rejection(event: JSONObject): String? = when {
        event.optString("event_id").length !in 8..128 -> "event_id_invalid"
        event.optLong("deal_id") <= 0 -> "deal_invalid"
        event.optString("event_type") !in setOf("arrival", "departure") -> "event_type_invalid"
        event.optString("phase") !in setOf("opbouw", "afbouw") -> "phase_invalid"
        !event.optString("route_scope").matches(Regex("^gpsroutev1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$")) -> "route_scope_invalid"
        else -> null
    }

    private fun refresh(token: String): Pair<Int, JSONObject> {
        val fingerprint = fingerprintOf(token, "gpsr1.")
        if (fingerprint == null || !retired.add(token)) {
            log("gps-server: gps-native-refresh refused token -> 401")
            return 401 to failure("refresh_rejected")
        }
        // The old pair is retired: this refresh token and every access token of the session.
        val sessionTokens = accessTokens.getOrPut(fingerprint) { ConcurrentHashMap.newKeySet() }
        retired.addAll(sessionTokens)
        sessionTokens.clear()
        val access = "gpsv1.$fingerprint.${UUID.randomUUID()}"
        sessionTokens.add(access)
        val now = Instant.now()
        log("gps-server: gps-native-refresh -> new token pair for session $fingerprint")
        return 200 to JSONObject().put(
            "data",
            JSONObject()
                .put("token", access)
                .put("refresh_token", "gpsr1.$fingerprint.${UUID.randomUUID()}")
                .put("expires_at", now.plusSeconds(3_600).toString())
                .put("refresh_expires_at", now.plusSeconds(30L * 86_400).toString())
                .put("session_fingerprint", fingerprint),
        )
    }

    private fun fingerprintOf(token: String, prefix: String): String? =
        token.takeIf { it.startsWith(prefix) }?.split('.')?.getOrNull(1)?.takeIf { it.matches(Regex("^[a-f0-9]{32}$")) }

    private fun failure(error: String) = JSONObject().put("success", false).put("error", error)
}
