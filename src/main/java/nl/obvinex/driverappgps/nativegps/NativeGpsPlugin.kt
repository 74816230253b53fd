/*
 * Exposes the native GPS engine to the Capacitor web layer. Methods check call arguments at once,
 * then do database and keystore work in coroutines on an IO scope and resolve or reject from
 * there. replaceRoute and clearRoute share one mutex so their persisted writes do not interleave.
 * Live values come from shared fields on NativeGpsForegroundService, NativeGpsRouteStore and
 * NativeGpsDecisionEngine, and receivers registered in load forward the service's status and sync
 * broadcasts to listeners. start goes through evaluateNativeGpsStartGate with a permission-request
 * round trip, and stop is accepted only for logout, which also wipes session, queue, state and
 * route.
 */
package nl.obvinex.driverappgps.nativegps

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.room.withTransaction
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.time.Instant
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Checks run in a fixed order and the first failing one wins. For example, with capability enabled
 * and no active session, the result is SESSION_REQUIRED even if permissions are also missing, so
 * the user is never asked for permissions before signing in.
 */
internal fun evaluateNativeGpsStartGate(
  capabilityEnabled: Boolean,
  sessionActive: Boolean,
  sessionConfigured: Boolean,
  permissionsGranted: Boolean,
): NativeGpsStartGateDecision = when {
  !capabilityEnabled -> NativeGpsStartGateDecision.DISABLED
  !sessionActive -> NativeGpsStartGateDecision.SESSION_REQUIRED
  !sessionConfigured -> NativeGpsStartGateDecision.GPS_SESSION_REQUIRED
  !permissionsGranted -> NativeGpsStartGateDecision.REQUEST_PERMISSIONS
  else -> NativeGpsStartGateDecision.START
}

@CapacitorPlugin(
  name = "NativeGps",
  permissions = [
    Permission(alias = NativeGpsPlugin.LOCATION_ALIAS, strings = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION]),
    Permission(alias = NativeGpsPlugin.NOTIFICATION_ALIAS, strings = [Manifest.permission.POST_NOTIFICATIONS]),
  ],
)
class NativeGpsPlugin : Plugin() {
  /**
   * SupervisorJob keeps one failed launch from cancelling the others, and each launch catches its
   * own exceptions to reject its call.
   */
  private val pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Held by replaceRoute and clearRoute, so a clear cannot run between a route save and the state
   * save that follows it.
   */
  private val routeMutationMutex = Mutex()
  private val statusReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // Broadcasts without a status extra are ignored.
      val status = intent?.getStringExtra("status") ?: return
      val reason = intent.getStringExtra("reason")
      notifyListeners("status", statusPayload(status = status, reason = reason))
    }
  }

  override fun load() {
    super.load()
    // From Android 13 the export flag is passed, and RECEIVER_NOT_EXPORTED stops other apps from
    // delivering these actions. Older versions use the two-argument overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(
        statusReceiver,
        IntentFilter(NativeGpsForegroundService.ACTION_STATUS),
        Context.RECEIVER_NOT_EXPORTED,
      )
    } else {
      @Suppress("DEPRECATION")
      context.registerReceiver(statusReceiver, IntentFilter(NativeGpsForegroundService.ACTION_STATUS))
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(
        syncReceiver,
        IntentFilter(NativeGpsForegroundService.ACTION_SYNC),
        Context.RECEIVER_NOT_EXPORTED,
      )
    } else {
      @Suppress("DEPRECATION")
      context.registerReceiver(syncReceiver, IntentFilter(NativeGpsForegroundService.ACTION_SYNC))
    }
  }

  override fun handleOnDestroy() {
    try {
      context.unregisterReceiver(statusReceiver)
      context.unregisterReceiver(syncReceiver)
    } catch (_: IllegalArgumentException) {
    }
    // Cancels any coroutine still running for pending calls before the plugin goes away.
    pluginScope.cancel()
    super.handleOnDestroy()
  }

  @PluginMethod
  fun getCapabilities(call: PluginCall) {
    // contractVersion 3 is the version the web layer sees for this plugin's contract.
    call.resolve(
      JSObject()
        .put("contractVersion", 3)
        .put("engine", "native"),
    )
  }

  @PluginMethod
  fun getStatus(call: PluginCall) = call.resolve(statusPayload(NativeGpsForegroundService.currentStatus.get()))

  @PluginMethod
  fun getChainStatus(call: PluginCall) {
    // Before the first sync, lastSync is null and both counts report 0, with no lastDecision or
    // lastReason keys.
    val lastSync = NativeGpsForegroundService.lastSync.get()
    val status = NativeGpsForegroundService.currentStatus.get()
    call.resolve(
      statusPayload(status)
        .put("pendingCount", lastSync?.pendingCount ?: 0)
        .put("deadLetterCount", lastSync?.deadLetterCount ?: 0)
        .put("callbackCount", NativeGpsForegroundService.callbackCount.get())
        .put("lastCallbackElapsedMs", NativeGpsForegroundService.lastCallbackElapsedMs.get())
        .apply {
          lastSync?.decision?.let { put("lastDecision", it) }
          lastSync?.reason?.let { put("lastReason", it) }
        },
    )
  }

  @PluginMethod
  fun replaceRoute(call: PluginCall) {
    // A missing contractVersion becomes -1 and is left for NativeGpsRouteStore.prepare to accept
    // or reject.
    val contractVersion = call.getInt("contractVersion") ?: -1
    val stops = call.data.optJSONArray("stops")
    val scope = call.getString("routeScope")
    val scopeExpiry = call.getString("routeScopeExpiresAt")
    if (stops == null || scope.isNullOrBlank() || scopeExpiry.isNullOrBlank()) {
      call.reject("Route stops, scope and expiry are required", "ROUTE_SCOPE_REQUIRED")
      return
    }
    // Instant.parse throws DateTimeParseException, a RuntimeException, so a malformed expiry is
    // rejected here as ROUTE_CONTRACT_REJECTED before any coroutine starts.
    val snapshot = try {
      NativeGpsRouteStore.prepare(contractVersion, stops, scope, Instant.parse(scopeExpiry).toEpochMilli())
    } catch (e: RuntimeException) {
      call.reject(e.message ?: "Invalid route", "ROUTE_CONTRACT_REJECTED")
      return
    }
    pluginScope.launch {
      try {
        routeMutationMutex.withLock {
          val cipher = AndroidKeystorePayloadCipher()
          // A route can only be stored under an existing native session; without one, error throws
          // and the catch rejects with ROUTE_STATE_PERSIST_FAILED.
          val fingerprint = NativeGpsTokenStore(context, cipher).loadSession()?.sessionFingerprint
            ?: error("GPS_NATIVE_SESSION_REQUIRED")
          val database = NativeGpsQueueDatabase.get(context)
          val stateRepository = NativeGpsStateRepository(database.state(), cipher)
          // Read before the route is saved, so the engine can be rebuilt from the previous
          // decision state against the new route.
          val previousState = stateRepository.load(fingerprint)
          val repository = NativeGpsRouteRepository(database.route(), cipher)
          repository.save(snapshot, fingerprint)
          // A false result from install means the snapshot is no longer the one to use, and the
          // call fails as ROUTE_REPLACEMENT_SUPERSEDED.
          if (NativeGpsRouteStore.install(snapshot)) {
            NativeGpsDecisionEngine.restore(previousState, snapshot)
            stateRepository.save(NativeGpsDecisionEngine.snapshot(), fingerprint)
          } else error("ROUTE_REPLACEMENT_SUPERSEDED")
          // Resolved while the lock is still held, so the caller sees success only after both
          // route and state are written.
          call.resolve(
            JSObject()
              .put("stopCount", snapshot.stops.size)
              .put("contractVersion", snapshot.contractVersion)
              .put("routeGeneration", snapshot.generation),
          )
        }
      } catch (e: Exception) {
        call.reject(e.message ?: "Native GPS route persistence failed", "ROUTE_STATE_PERSIST_FAILED")
      }
    }
  }

  @PluginMethod
  fun setGpsSession(call: PluginCall) {
    val token = call.getString("token")
    val expiresAt = call.getString("expiresAt")
    val refreshToken = call.getString("refreshToken")
    val refreshExpiresAt = call.getString("refreshExpiresAt")
    val fingerprint = call.getString("sessionFingerprint")
    if (token.isNullOrBlank() || expiresAt.isNullOrBlank() ||
      refreshToken.isNullOrBlank() || refreshExpiresAt.isNullOrBlank() ||
      fingerprint.isNullOrBlank()
    ) {
      call.reject(
        "Native GPS token, refresh token, expiry and session binding are required",
        "GPS_NATIVE_SESSION_REQUIRED",
      )
      return
    }
    val now = System.currentTimeMillis()
    // Accepts only tokens with the gpsv1. and gpsr1. prefixes, a fingerprint of exactly 32
    // lowercase hex characters, and both expiries strictly after now. An unparsable expiry yields
    // false instead of throwing.
    val valid = token.startsWith("gpsv1.") &&
      refreshToken.startsWith("gpsr1.") && fingerprint.matches(Regex("^[a-f0-9]{32}$")) &&
      try {
        Instant.parse(expiresAt).toEpochMilli() > now && Instant.parse(refreshExpiresAt).toEpochMilli() > now
      } catch (_: RuntimeException) {
        false
      }
    if (!valid) {
      call.reject("Invalid native GPS session", "GPS_NATIVE_SESSION_REJECTED")
      return
    }
    pluginScope.launch {
      try {
        val store = NativeGpsTokenStore(context)
        // Read before save, because save replaces the stored fingerprint.
        val previous = store.storedSessionFingerprint()
        // A different session takes over: retire the old session's queue, state and route.
        if (previous != null && previous != fingerprint) {
          val database = NativeGpsQueueDatabase.get(context)
          // Only the previous session's active events are dead-lettered with reason
          // session_changed, so they stay countable but are never sent under the new session.
          NativeGpsQueueRepository(database.queue(), AndroidKeystorePayloadCipher())
            .deadLetterAllActive(previous, "session_changed")
          val cipher = AndroidKeystorePayloadCipher()
          NativeGpsStateRepository(database.state(), cipher).clear()
          NativeGpsRouteRepository(database.route(), cipher).clear()
          NativeGpsRouteStore.clear()
        }
        // The new session is stored only after the old session's data has been retired. If that
        // cleanup throws, the new token is not saved.
        store.save(token, expiresAt, refreshToken, refreshExpiresAt, fingerprint)
        call.resolve(JSObject().put("configured", true))
      } catch (e: Exception) {
        call.reject(e.message ?: "Invalid native GPS session", "GPS_NATIVE_SESSION_REJECTED")
      }
    }
  }

  @PluginMethod
  fun clearRoute(call: PluginCall) {
    // In-memory route, engine and last transition are cleared before the coroutine runs, so status
    // calls report the route as missing right away.
    NativeGpsRouteStore.clear()
    NativeGpsDecisionEngine.reset()
    NativeGpsForegroundService.lastTransition.set(null)
    pluginScope.launch {
      try {
        routeMutationMutex.withLock {
          val database = NativeGpsQueueDatabase.get(context)
          val cipher = AndroidKeystorePayloadCipher()
          // State and route tables are cleared in one transaction, so one cannot be emptied
          // without the other.
          database.withTransaction {
            NativeGpsStateRepository(database.state(), cipher).clear()
            NativeGpsRouteRepository(database.route(), cipher).clear()
          }
          call.resolve()
        }
      } catch (e: Exception) {
        call.reject(e.message ?: "Native GPS state clear failed", "ROUTE_STATE_CLEAR_FAILED")
      }
    }
  }

  @PluginMethod
  fun start(call: PluginCall) {
    when (val decision = currentStartDecision(call)) {
      NativeGpsStartGateDecision.START -> startService(call)
      NativeGpsStartGateDecision.REQUEST_PERMISSIONS -> {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions
        // request location alone.
        val aliases = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          arrayOf(LOCATION_ALIAS, NOTIFICATION_ALIAS)
        } else {
          arrayOf(LOCATION_ALIAS)
        }
        // The string must match the name of the @PermissionCallback method below.
        requestPermissionForAliases(aliases, call, "permissionsResult")
      }
      else -> rejectStart(call, decision)
    }
  }

  @PermissionCallback
  private fun permissionsResult(call: PluginCall) {
    when (val decision = currentStartDecision(call)) {
      NativeGpsStartGateDecision.START -> startService(call)
      else -> rejectStart(call, decision)
    }
  }

  @PluginMethod
  fun stop(call: PluginCall) {
    val reason = call.getString("reason") ?: "explicit_stop"
    // Without a reason the default explicit_stop is used, which is rejected here like any reason
    // other than session_ended.
    if (reason != "session_ended") {
      call.reject("Only logout may stop native GPS", "NATIVE_GPS_STOP_REASON_REJECTED")
      return
    }
    NativeGpsRouteStore.clear()
    NativeGpsDecisionEngine.reset()
    NativeGpsForegroundService.lastTransition.set(null)
    NativeGpsForegroundService.requestedStopReason.set(reason)
    context.stopService(Intent(context, NativeGpsForegroundService::class.java))
    // The notification is cancelled directly in addition to stopping the service.
    context.getSystemService(NotificationManager::class.java).cancel(NativeGpsForegroundService.NOTIFICATION_ID)
    NativeGpsForegroundService.currentStatus.set("stopped")
    if (reason == "session_ended") {
      val tokenStore = NativeGpsTokenStore(context)
      // Read before tokenStore.clear, which removes the fingerprint needed to dead-letter that
      // session's events.
      val previous = tokenStore.storedSessionFingerprint()
      tokenStore.clear()
      pluginScope.launch {
        try {
          val database = NativeGpsQueueDatabase.get(context)
          val cipher = AndroidKeystorePayloadCipher()
          // With no stored fingerprint, dead-lettering is skipped and only state and route are
          // cleared.
          previous?.let { NativeGpsQueueRepository(database.queue(), cipher).deadLetterAllActive(it, "session_ended") }
          NativeGpsStateRepository(database.state(), cipher).clear()
          NativeGpsRouteRepository(database.route(), cipher).clear()
          // Resolved only after the database cleanup succeeds. The service is already stopped and
          // the token already cleared even if this rejects.
          call.resolve(JSObject().put("status", "stopped").put("reason", reason))
        } catch (e: Exception) {
          call.reject(e.message ?: "Native GPS logout cleanup failed", "GPS_NATIVE_LOGOUT_CLEANUP_FAILED")
        }
      }
      return
    }
    call.resolve(JSObject().put("status", "stopped").put("reason", reason))
  }

  private fun statusPayload(status: String, reason: String? = null): JSObject {
    val lastUsableFixMs = NativeGpsForegroundService.lastUsableFixTimestampMs.get()
    val lastCallbackElapsedMs = NativeGpsForegroundService.lastCallbackElapsedMs.get()
    return JSObject()
      .put("status", status)
      .put("serviceLifecycle", when (status) { "stopped" -> "stopped"; "unavailable", "recovering" -> "recovering"; "starting" -> "starting"; else -> "running" })
      .put("callbackAlive", lastCallbackElapsedMs > 0 && SystemClock.elapsedRealtime() - lastCallbackElapsedMs < 120_000)
      .put("accuracyBucket", NativeGpsForegroundService.accuracyBucket.get())
      .put("routeGeneration", NativeGpsRouteStore.currentGeneration())
      .put("providerGeneration", NativeGpsForegroundService.providerGeneration.get())
      .put("routeState", if (NativeGpsRouteStore.current() == null) "missing" else "active")
      .apply {
        // Wall-clock age of the last usable fix, clamped to 0 if the clock moved backwards. The
        // key is omitted when no fix has been recorded.
        if (lastUsableFixMs > 0) put("lastUsableFixAgeMs", max(0L, System.currentTimeMillis() - lastUsableFixMs))
        reason?.let { put("reason", it) }
      }
  }

  private fun currentStartDecision(call: PluginCall): NativeGpsStartGateDecision = evaluateNativeGpsStartGate(
    true,
    call.getBoolean("sessionActive") ?: false,
    NativeGpsTokenStore(context).loadSession() != null,
    permissionsGranted(),
  )

  private fun rejectStart(call: PluginCall, decision: NativeGpsStartGateDecision) {
    val failure = when (decision) {
      // START is never a rejection, so reaching it throws instead of rejecting the call.
      NativeGpsStartGateDecision.START -> error("GPS_NATIVE_START_GATE_INVALID_REJECTION")
      NativeGpsStartGateDecision.REQUEST_PERMISSIONS -> "Location or notification permission denied" to "NATIVE_GPS_PERMISSION_DENIED"
      NativeGpsStartGateDecision.DISABLED -> "Native GPS is disabled for this build" to "NATIVE_GPS_DISABLED"
      NativeGpsStartGateDecision.SESSION_REQUIRED -> "Authenticated session required" to "SESSION_REQUIRED"
      NativeGpsStartGateDecision.GPS_SESSION_REQUIRED -> "Native GPS session required" to "GPS_NATIVE_SESSION_REQUIRED"
    }
    call.reject(failure.first, failure.second)
  }

  private fun permissionsGranted(): Boolean {
    val location = getPermissionState(LOCATION_ALIAS) == PermissionState.GRANTED
    // Below Android 13 the notification permission does not exist and counts as granted.
    val notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      getPermissionState(NOTIFICATION_ALIAS) == PermissionState.GRANTED
    // Coarse location alone is not enough; precise location is required.
    val preciseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    return location && notifications && preciseLocation
  }

  private fun startService(call: PluginCall) {
    val intent = Intent(context, NativeGpsForegroundService::class.java)
      .setAction(NativeGpsForegroundService.ACTION_START)
    // startForegroundService returns before the service runs, so the status in the reply is the
    // value at the moment of the call.
    ContextCompat.startForegroundService(context, intent)
    call.resolve(
      JSObject()
        .put("status", NativeGpsForegroundService.currentStatus.get())
        .put("engine", "native"),
    )
  }

  private val syncReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // Extras are forwarded as they are. Missing numeric extras become 0, missing strings become
      // null, and durable defaults to false.
      val sourceIntent = intent ?: return
      notifyListeners("sync", JSObject()
        .put("eventId", sourceIntent.getStringExtra("event_id"))
        .put("dealId", sourceIntent.getLongExtra("deal_id", 0))
        .put("eventType", sourceIntent.getStringExtra("event_type"))
        .put("phase", sourceIntent.getStringExtra("phase"))
        .put("timestamp", sourceIntent.getStringExtra("timestamp"))
        .put("durable", sourceIntent.getBooleanExtra("durable", false))
        .put("decision", sourceIntent.getStringExtra("decision"))
        .put("reason", sourceIntent.getStringExtra("reason"))
        .put("pendingCount", sourceIntent.getIntExtra("pending_count", 0))
        .put("deadLetterCount", sourceIntent.getIntExtra("dead_letter_count", 0)))
    }
  }

  companion object {
    const val LOCATION_ALIAS = "location"
    const val NOTIFICATION_ALIAS = "notifications"
  }
}
