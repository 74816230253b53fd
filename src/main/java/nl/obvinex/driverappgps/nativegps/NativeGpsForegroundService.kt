/*
 * Runs foreground location tracking on Android and turns each usable location into durable
 * decision state and queued events. onCreate wires the queue, state and route repositories, the
 * token store and the upload worker. Each start command restores a saved route and flushes the
 * queue; only the first start also enters the foreground and starts credential renewal, the
 * watchdog and fused location updates. Each location callback is quality-checked, evaluated by
 * NativeGpsDecisionEngine and persisted before any status or sync broadcast. A registration
 * failure, permission loss or two minutes of provider silence clears the registration and
 * schedules a backoff recovery. The companion atomics hold the liveness values that the broadcasts
 * and the notification read.
 */
package nl.obvinex.driverappgps.nativegps

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import nl.obvinex.driverappgps.BuildConfig

/**
 * Requests high-accuracy updates every 5 s, but no faster than every 2 s. There is no distance
 * filter, so a stationary device keeps reporting and the watchdog keeps seeing callbacks.
 */
fun buildNativeGpsLocationRequest(): LocationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L)
    .setMinUpdateIntervalMillis(2_000L)
    .setMinUpdateDistanceMeters(0F)
    .build()

class NativeGpsForegroundService : Service() {
    // Limited parallelism of 1 means coroutines on this scope (restore, flushes, watchdog,
    // recovery, sync broadcasts) never run at the same time as each other. SupervisorJob keeps one
    // failed child from cancelling the rest.
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    // start() returning false is treated as "already running", and stop(reason) reports whether
    // the state actually changed. running gates almost every step below.
    val lifecycle = NativeGpsLifecycleState()
    private val recoveryPolicy = NativeGpsRecoveryPolicy()
    private lateinit var locationClient: FusedLocationProviderClient
    lateinit var queue: NativeGpsQueueRepository
    lateinit var stateRepository: NativeGpsStateRepository
    private lateinit var routeRepository: NativeGpsRouteRepository
    lateinit var persistence: NativeGpsPersistence
    private lateinit var tokenStore: NativeGpsTokenStore
    lateinit var worker: NativeGpsQueueWorker
    // Accessed from the main thread and from coroutines on the service scope.
    @Volatile private var callback: LocationCallback? = null
    // Once set, this is never reset, so renewal starts at most once per service instance, even
    // across a stop and a later start.
    private var credentialRenewalStarted = false
    // This is the pending delayed re-registration. It is set to null when it begins running, when
    // a callback arrives, or on stop.
    var recoveryJob: Job? = null
    private var watchdogJob: Job? = null
    // Holds the elapsed-realtime moment the current registration was requested, or 0 when there is
    // none. It lets the watchdog time out a registration that never delivers a callback.
    @Volatile private var registrationStartedElapsedMs = 0L

    // All three repositories share one Keystore cipher. The worker's onSync stores the event in
    // lastSync before broadcasting, so the notification text can show pending and dead-letter
    // counts.
    override fun onCreate() {
        super.onCreate()

        locationClient = LocationServices.getFusedLocationProviderClient(this)
        val database = NativeGpsQueueDatabase.get(this)
        val cipher = AndroidKeystorePayloadCipher()
        queue = NativeGpsQueueRepository(database.queue(), cipher)
        stateRepository = NativeGpsStateRepository(database.state(), cipher)
        routeRepository = NativeGpsRouteRepository(database.route(), cipher)
        persistence = NativeGpsPersistence(database, queue, stateRepository)
        tokenStore = NativeGpsTokenStore(this)
        worker = NativeGpsQueueWorker(
            queue = queue,
            tokenStore = tokenStore,
            transport = OkHttpNativeGpsTransport(BuildConfig.GPS_API_BASE_URL),
            onSync = { event ->
                lastSync.set(event)
                publishSync(event)
            },
            authenticator = OkHttpNativeGpsAuthenticator(BuildConfig.GPS_API_BASE_URL),
            persistence = persistence,
        )
        // The channel must exist on Android 8 and later before startForeground posts a
        // notification on it.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop intent is honoured only for a reason in PERMANENT_STOP_REASONS. Any other reason,
        // including the default explicit_stop, is refused: recovering is published and the service
        // stays sticky.
        if (intent?.action == ACTION_STOP) {
            val reason = intent.getStringExtra("reason") ?: "explicit_stop"
            if (reason !in PERMANENT_STOP_REASONS) {
                publishStatus("recovering", "stop_reason_rejected")
                return START_STICKY
            }
            // Recorded here so that onDestroy reports this reason instead of service_destroyed.
            requestedStopReason.set(reason)
            stopPermanently(reason)
            stopSelf()
            return START_NOT_STICKY
        }
        // Runs on every start command, including repeats. The route is restored before the first
        // flush because both run in order in one coroutine.
        serviceScope.launch {
            restoreActiveRoute()
            worker.flush()
        }

        // A repeat start neither resets liveness nor posts a second foreground notification. It
        // only asks for an immediate recovery when no registration exists.
        if (!lifecycle.start()) {
            // Already running: recreate a missing provider registration right away
            // by scheduling recovery rather than re-registering recursively here.
            if (callback == null) {
                scheduleProviderRecovery("app_foreground", immediate = true)
            }
            return START_STICKY
        }
        // A restarted service owns a fresh liveness epoch until its first callback, so
        // stale process totals or the previous run's callback timestamp must not count.
        callbackCount.set(0)
        // These continue the reset above. Without them, publishStatus could report callback_alive
        // or a last-sample age left over from an earlier run.
        lastCallbackElapsedMs.set(0)
        lastUsableFixTimestampMs.set(0)
        accuracyBucket.set("unknown")
        // Foreground comes first, so that location updates requested afterwards run under the
        // location foreground type.
        startAsForeground()
        startCredentialRenewal()
        startProviderWatchdog()
        startLocationUpdates()
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the task away ends tracking; clear the in-memory and durable route state.
        requestedStopReason.set("task_removed")
        NativeGpsRouteStore.clear()
        try {
            // The service blocks until both durable stores are cleared, so that restoreActiveRoute
            // finds nothing on a later start.
            runBlocking(Dispatchers.IO) { stateRepository.clear(); routeRepository.clear() }
        } catch (_: Exception) {
            // Best effort; the service is stopped regardless.
        }
        stopPermanently("task_removed")
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // getAndSet consumes the reason so it cannot leak into a later instance. After an
        // ACTION_STOP, stopPermanently has already run, so stop() returns false here and no second
        // stopped broadcast is sent.
        val reason = requestedStopReason.getAndSet(null) ?: "service_destroyed"
        stopPermanently(reason)
        serviceScope.cancel()
        super.onDestroy()
    }

    // Binding is not supported.
    override fun onBind(intent: Intent?): IBinder? = null

    // Restores only when no route is in memory and a stored route exists for the current session
    // fingerprint. current() is checked again after the suspending load because a route may have
    // been set in the meantime. Decision-engine state is restored only when restore(stored)
    // returns true.
    private suspend fun restoreActiveRoute() {
        if (NativeGpsRouteStore.current() != null) return
        val sessionFingerprint = tokenStore.loadSession()?.sessionFingerprint ?: return
        val stored = routeRepository.load(sessionFingerprint) ?: return
        if (NativeGpsRouteStore.current() != null || !NativeGpsRouteStore.restore(stored)) return
        NativeGpsDecisionEngine.restore(stateRepository.load(sessionFingerprint), stored)
    }

    // On Android 10 and later, the location service type is declared explicitly.
    private fun startAsForeground() {
        val notification = buildTrackingNotification("starting")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // Publish only after startForeground() has been called.
        publishStatus("starting")
    }

    private fun startCredentialRenewal() {
        if (credentialRenewalStarted) return
        credentialRenewalStarted = true
        startNativeGpsCredentialRenewal(
            scope = serviceScope,
            tokenStore = tokenStore,
            authenticator = OkHttpNativeGpsAuthenticator(BuildConfig.GPS_API_BASE_URL),
            isActive = { lifecycle.running },
        )
    }

    // Does nothing if already active. After 5 s, and then every 5 s, it flushes the queue and
    // checks for provider silence. The check runs before the running test, so one last check can
    // happen after a stop.
    private fun startProviderWatchdog() {
        if (watchdogJob?.isActive == true) return
        watchdogJob = serviceScope.launch {
            if (!lifecycle.running) return@launch
            delay(5_000L)
            worker.flush()
            while (true) {
                // Treat sustained provider silence as a dead registration and replace it.
                callback?.let { registered ->
                    val lastSignal = maxOf(registrationStartedElapsedMs, lastCallbackElapsedMs.get())
                    // The last signal is the later of the registration time and the last callback.
                    // For example, a registration at 10 s with no callbacks is replaced at 130 s
                    // or later. A value of 0 means nothing is registered.
                    if (lastSignal > 0L && SystemClock.elapsedRealtime() - lastSignal >= 120_000L) {
                        clearLocationRegistration(registered)
                        // This is not immediate, so a recovery that is already pending keeps its
                        // backoff instead of restarting it on each 5 s observation.
                        scheduleProviderRecovery("provider_silent")
                    }
                }
                if (!lifecycle.running) break
                delay(5_000L)
                worker.flush()
            }
        }
    }

    internal fun startLocationUpdates() {
        // Returns early when tracking is stopped or a registration already exists, so repeated
        // calls never stack registrations.
        if (!lifecycle.running || callback != null) return
        val fineGranted = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val coarseGranted = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse permission is enough. With neither, an unavailable status is
        // published and recovery keeps retrying with backoff.
        if (!fineGranted && !coarseGranted) {
            scheduleProviderRecovery("location_permission_missing", permissionRequired = true)
            return
        }

        val locationCallback = createLocationCallback()
        // The callback is stored before the request, so the identity check in onLocationResult
        // accepts the very first result. providerGeneration counts registration attempts and is
        // included in each status broadcast.
        callback = locationCallback
        registrationStartedElapsedMs = SystemClock.elapsedRealtime()
        providerGeneration.incrementAndGet()
        try {
            // Results are delivered on the main looper, so onLocationResult runs on the main
            // thread.
            locationClient.requestLocationUpdates(
                buildNativeGpsLocationRequest(),
                locationCallback,
                mainLooper,
            ).addOnFailureListener { error ->
                // A late failure from a replaced registration must not clear and cancel
                // the registration that replaced it.
                if (callback !== locationCallback) return@addOnFailureListener
                clearLocationRegistration(locationCallback)
                val permissionProblem = error is SecurityException
                scheduleProviderRecovery(
                    if (permissionProblem) "location_permission_revoked" else "location_provider_failed",
                    permissionRequired = permissionProblem,
                )
            }
        } catch (error: SecurityException) {
            // A synchronous throw undoes the registration just recorded. Passing the callback as
            // expected means a newer registration is left untouched.
            clearLocationRegistration(locationCallback)
            scheduleProviderRecovery("location_permission_revoked", permissionRequired = true)
        } catch (error: RuntimeException) {
            clearLocationRegistration(locationCallback)
            scheduleProviderRecovery("location_provider_failed")
        }
    }

    // Each registration gets its own callback object. Identity with the callback field is what
    // marks it as current.
    private fun createLocationCallback() = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A replaced registration may emit one last callback after removal or stop.
            // Ignore it so ownership of the controller remains with the current provider.
            if (callback !== this) return
            // Results without a location are ignored. They do not count toward liveness or reset
            // the backoff.
            result.lastLocation ?: return
            lifecycle.onLocationCallback()
            // The lifecycle is told about the callback before the running check. Once stopped,
            // nothing further is published.
            if (!lifecycle.running) return
            onProviderCallback()
            publishLiveness(lifecycle.callbackCount)
            // Every callback needs a session. Without one, nothing is evaluated or persisted and
            // recovering is published.
            val sessionFingerprint = tokenStore.loadSession()?.sessionFingerprint
            if (sessionFingerprint == null) {
                publishStatus("recovering", "native_gps_session_missing")
                return
            }
            val location = result.lastLocation!!
            val rawSample = NativeGpsSample(
                latitude = location.latitude,
                longitude = location.longitude,
                accuracyM = if (location.hasAccuracy()) {
                    location.accuracy.toDouble()
                } else {
                    Double.NaN
                },
                timestampMs = location.time,
                speedMps = if (location.hasSpeed()) location.speed.toDouble() else null,
                simulated = location.isFromMockProvider,
            )
            val quality = evaluateNativeGpsSampleQuality(rawSample)
            accuracyBucket.set(quality.accuracyBucket)
            if (!quality.usable) {
                // Unusable samples do not advance the decision engine; only the durable
                // queue is flushed.
                publishStatus(quality.status, quality.reason)
                serviceScope.launch { worker.flush() }
                return
            }
            // Only usable samples update the last-sample timestamp, which publishStatus reports as
            // an age.
            lastUsableFixTimestampMs.set(rawSample.timestampMs)
            val evaluation = NativeGpsDecisionEngine.evaluate(rawSample)
            // The snapshot is taken right after evaluate, so the persisted state matches the
            // decision that produced this transition.
            val transitionSnapshot = NativeGpsDecisionEngine.snapshot()
            val transition = evaluation.transition
            val payload = transition?.let {
                NativeGpsEventPayload.fromTransition(it, rawSample)
            }
            // Interactive decisions fail closed. If a transition cannot be made durable,
            // discard the in-memory change and wait for the next location callback.
            val persisted = try {
                // route_missing skips persistence and counts as success. runBlocking holds the
                // main-thread callback until the write completes, so the next callback builds on
                // committed state.
                if (evaluation.reason == "route_missing") true else runBlocking(Dispatchers.IO) {
                    if (payload === null) {
                        // With no transition, only the decision state is saved. With a transition,
                        // the state and the queued payload go to persistence together in one call.
                        stateRepository.save(
                            transitionSnapshot,
                            sessionFingerprint,
                            rawSample.timestampMs,
                        )
                    } else {
                        persistence.persistTransition(
                            states = transitionSnapshot,
                            sessionFingerprint = sessionFingerprint,
                            payload = payload,
                            nowMs = rawSample.timestampMs,
                        )
                    }
                }
                true
            } catch (error: Exception) {
                // On any persistence failure, the in-memory engine is reset rather than left ahead
                // of storage. Neither lastTransition nor a sync event is recorded.
                NativeGpsDecisionEngine.reset()
                publishStatus("recovering", "native_gps_persist_failed")
                false
            }
            if (persisted && transition != null) lastTransition.set(transition)
            if (persisted && payload != null) {
                // The counts are read on the service scope, off the main thread. durable is false
                // because the event is only queued on the phone at this point.
                serviceScope.launch {
                    publishSync(NativeGpsSyncEvent(
                        eventId = payload.eventId,
                        dealId = payload.dealId,
                        eventType = payload.eventType,
                        phase = payload.phase,
                        timestamp = Instant.ofEpochMilli(payload.sampleTimestampMs).toString(),
                        durable = false,
                        decision = "registered",
                        reason = "registered_on_phone",
                        pendingCount = queue.pendingCount(),
                        deadLetterCount = queue.deadLetterCount(),
                    ))
                }
            }
            if (persisted) {
                serviceScope.launch { worker.flush() }
                // Active is published only after the state was made durable (or the route was
                // missing). A failed write leaves the status at recovering.
                publishStatus("active")
            }
        }
    }

    // A callback arrived: reset the recovery backoff and record the callback time.
    @Synchronized
    private fun onProviderCallback() {
        recoveryPolicy.onProviderCallback()
        recoveryJob?.cancel()
        recoveryJob = null
        lastCallbackElapsedMs.set(SystemClock.elapsedRealtime())
    }

    @Synchronized
    private fun scheduleProviderRecovery(reason: String, immediate: Boolean = false, permissionRequired: Boolean = false) {
        // No status is published and nothing is scheduled once tracking has stopped.
        if (!lifecycle.running) return
        // Permission loss has a specific, user-actionable status; transient provider loss
        // remains recovering. Both cases use the same recovery loop.
        publishStatus(if (permissionRequired) "unavailable" else "recovering", reason)
        // Provider failures/watchdog observed the same stale registration are not
        // independent recovery requests. Reuse the existing backoff instead of
        // allowing every 5-second silence observation to restart from attempt zero.
        if (!immediate && recoveryJob?.isActive == true) return
        recoveryJob?.cancel()
        // An immediate request uses no delay and does not advance the backoff. It still cancels
        // any pending backoff job.
        val delayMs = if (immediate) 0L else recoveryPolicy.nextDelayMs()
        recoveryJob = serviceScope.launch {
            delay(delayMs)
            synchronized(this@NativeGpsForegroundService) {
                // The job clears its own reference before re-registering. If startLocationUpdates
                // schedules recovery again, the isActive check then lets it through, and the
                // running job is not cancelled.
                recoveryJob = null
            }
            if (!lifecycle.running) return@launch
            // Called without an expected callback, this removes whatever is registered, so the
            // recovery always starts from no registration.
            clearLocationRegistration()
            startLocationUpdates()
        }
    }

    @Synchronized
    private fun clearLocationRegistration(expected: LocationCallback? = null) {
        val registered = callback ?: return
        if (expected != null && registered !== expected) return
        callback = null
        registrationStartedElapsedMs = 0L
        try {
            locationClient.removeLocationUpdates(registered)
        } catch (_: RuntimeException) {
            // The callback has already been detached; a provider-specific teardown failure
            // must not prevent the caller's in-memory stop or the service's own destruction.
        }
    }

    // Cancels recovery and the watchdog before removing the registration, so neither can
    // re-register afterwards. It can run more than once; the liveness reset and the stopped
    // broadcast happen only when stop() reports a change.
    private fun stopPermanently(reason: String) {
        recoveryJob?.cancel()
        recoveryJob = null
        watchdogJob?.cancel()
        watchdogJob = null
        clearLocationRegistration()
        val changed = lifecycle.stop(reason)
        if (changed) {
            // A stopped service must not carry a previous run's liveness epoch into the
            // next generation. Otherwise an immediate manual restart could briefly combine
            // a fresh epoch with stale “GPS-contact OK” aggregate/callback timestamps.
            callbackCount.set(0)
            lastCallbackElapsedMs.set(0)
            lastUsableFixTimestampMs.set(0)
            accuracyBucket.set("unknown")
        }
        // Leave the foreground state and remove its notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
        // The notification is also cancelled explicitly, because publishStatus may have reposted
        // it through startForeground.
        getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
        // Only publish the stopped status when the lifecycle actually changed.
        if (changed) publishStatus("stopped", reason)
    }

    private fun buildTrackingNotification(status: String, sampleCount: Long = 0L): Notification {
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
            PendingIntent.getActivity(
                this,
                0,
                launch,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        // The text is chosen in priority order: dead letters, then pending events, then lost
        // provider contact, then normal contact. For example, one dead letter shows "Registratie
        // mislukt" even while GPS is healthy.
        val recovering = status == "recovering" || status == "unavailable"
        val sync = lastSync.get()
        val liveness = when {
            (sync?.deadLetterCount ?: 0) > 0 -> "Registratie mislukt"
            (sync?.pendingCount ?: 0) > 0 -> "Registratie onderweg"
            recovering -> "Geen GPS-contact"
            else -> "GPS-contact"
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(if (recovering) "GPS-tracking herstelt" else "GPS-tracking actief")
            .setContentText(liveness)
            .setOngoing(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setOnlyAlertOnce(true)
            .setContentIntent(openIntent)
            .build()
    }

    private fun updateForegroundNotification(status: String) {
        val notification = buildTrackingNotification(status, callbackCount.get())
        // Calling startForeground again with the same id replaces the visible notification,
        // keeping the location type on Android 10 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun publishLiveness(sampleCount: Long) {
        // Ignored after stop, so a late callback cannot repost the foreground notification.
        if (!lifecycle.running) return
        callbackCount.set(sampleCount)
        Log.i(LIVENESS_TAG, "count=$sampleCount")
        val status = currentStatus.get()
        updateForegroundNotification(status)
    }

    private fun publishStatus(status: String, reason: String? = null) {
        currentStatus.set(status)
        // The stopped status must not recreate the foreground notification.
        if (status != "stopped") updateForegroundNotification(status)
        val lastFixTimestamp = lastUsableFixTimestampMs.get()
        // The age compares wall-clock now with the sample's own timestamp and is clamped at 0 for
        // samples timestamped in the future. -1 means no usable sample in this run.
        val lastFixAgeMs = if (lastFixTimestamp > 0L) {
            max(0L, System.currentTimeMillis() - lastFixTimestamp)
        } else {
            -1L
        }
        val lastCallbackMs = lastCallbackElapsedMs.get()
        // Uses the same 120 s threshold as the watchdog. It is false when no callback has arrived
        // since the last reset.
        val callbackAlive = lastCallbackMs > 0L &&
            SystemClock.elapsedRealtime() - lastCallbackMs < 120_000L
        // setPackage restricts delivery of the broadcast to this app's own receivers.
        val statusIntent = Intent(ACTION_STATUS)
            .setPackage(packageName)
            .putExtra(EXTRA_STATUS, status)
            .putExtra(EXTRA_SERVICE_LIFECYCLE, serviceLifecycle(status))
            .putExtra(EXTRA_CALLBACK_ALIVE, callbackAlive)
            .putExtra(EXTRA_LAST_USABLE_FIX_AGE_MS, lastFixAgeMs)
            .putExtra(EXTRA_ACCURACY_BUCKET, accuracyBucket.get())
            .putExtra(EXTRA_ROUTE_GENERATION, NativeGpsRouteStore.currentGeneration())
            .putExtra(EXTRA_PROVIDER_GENERATION, providerGeneration.get())
            .putExtra(
                EXTRA_ROUTE_STATE,
                if (NativeGpsRouteStore.current() == null) "missing" else "active",
            )
            .apply { reason?.let { putExtra(EXTRA_REASON, it) } }
        sendBroadcast(statusIntent)
    }

    // Collapses the status values into the four lifecycle values receivers expect. Unrecognised
    // statuses such as those from quality checks count as running.
    private fun serviceLifecycle(status: String): String = when (status) {
        "stopped" -> "stopped"
        "unavailable", "recovering" -> "recovering"
        "starting" -> "starting"
        else -> "running"
    }

    internal fun publishSync(event: NativeGpsSyncEvent) {
        // Called both from the location callback and from the worker's onSync. The fields are
        // copied one-to-one into extras under ACTION_SYNC, package-restricted in the same way as
        // the status broadcast.
        val syncIntent = Intent(ACTION_SYNC)
            .setPackage(packageName)
            .putExtra(EXTRA_EVENT_ID, event.eventId)
            .putExtra(EXTRA_DEAL_ID, event.dealId)
            .putExtra(EXTRA_EVENT_TYPE, event.eventType)
            .putExtra(EXTRA_PHASE, event.phase)
            .putExtra(EXTRA_TIMESTAMP, event.timestamp)
            .putExtra(EXTRA_DURABLE, event.durable)
            .putExtra(EXTRA_DECISION, event.decision)
            .putExtra(EXTRA_REASON, event.reason)
            .putExtra(EXTRA_PENDING_COUNT, event.pendingCount)
            .putExtra(EXTRA_DEAD_LETTER_COUNT, event.deadLetterCount)
        sendBroadcast(syncIntent)
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        // Low importance, with sound and vibration turned off, so status updates repost silently.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Native GPS-tracking",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Zichtbaar zolang native GPS-tracking actief of herstellend is"
            setSound(null, null)
            enableVibration(false)
        }
        manager.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "native_gps_tracking"
        private const val LIVENESS_TAG = "NativeGpsLiveness"
        const val NOTIFICATION_ID = 28403
        const val ACTION_START = "nl.obvinex.driverappgps.nativegps.START"
        const val ACTION_STOP = "nl.obvinex.driverappgps.nativegps.STOP"
        const val ACTION_STATUS = "nl.obvinex.driverappgps.nativegps.STATUS"
        const val ACTION_SYNC = "nl.obvinex.driverappgps.nativegps.SYNC"
        const val EXTRA_EVENT_ID = "event_id"
        const val EXTRA_DEAL_ID = "deal_id"
        const val EXTRA_EVENT_TYPE = "event_type"
        const val EXTRA_PHASE = "phase"
        const val EXTRA_TIMESTAMP = "timestamp"
        const val EXTRA_DURABLE = "durable"
        const val EXTRA_DECISION = "decision"
        const val EXTRA_REASON = "reason"
        const val EXTRA_PENDING_COUNT = "pending_count"
        const val EXTRA_DEAD_LETTER_COUNT = "dead_letter_count"
        const val EXTRA_STATUS = "status"
        const val EXTRA_CALLBACK_ALIVE = "callback_alive"
        const val EXTRA_LAST_USABLE_FIX_AGE_MS = "last_usable_fix_age_ms"
        const val EXTRA_ACCURACY_BUCKET = "accuracy_bucket"
        const val EXTRA_ROUTE_GENERATION = "route_generation"
        const val EXTRA_ROUTE_STATE = "route_state"
        const val EXTRA_PROVIDER_GENERATION = "provider_generation"
        const val EXTRA_SERVICE_LIFECYCLE = "service_lifecycle"
        /**
         * These are the only stop reasons onStartCommand accepts from a stop intent.
         */
        private val PERMANENT_STOP_REASONS = setOf("session_ended", "task_removed")
        /**
         * Process-wide values shared across service instances and readable by other code.
         * onStartCommand and stopPermanently reset the liveness ones at each run boundary.
         */
        val currentStatus = AtomicReference("stopped")
        val callbackCount = AtomicLong(0)
        val lastCallbackElapsedMs = AtomicLong(0)
        val lastUsableFixTimestampMs = AtomicLong(0)
        val accuracyBucket = AtomicReference("unknown")
        val providerGeneration = AtomicLong(0)
        /**
         * Set just before a permanent stop and consumed by onDestroy.
         */
        val requestedStopReason = AtomicReference<String?>(null)
        // In-memory copies of the latest transition and sync event.
        val lastTransition = AtomicReference<NativeGpsTransition?>(null)
        internal val lastSync = AtomicReference<NativeGpsSyncEvent?>(null)
    }
}
