// Stand-in for Google Play services' fused location provider, which needs Play services on a
// device: the client hands requestLocationUpdates, removeLocationUpdates and getCurrentLocation on
// to the platform's LocationManager (which Robolectric serves). ShadowLocationServicesStub gives it
// out in place of LocationServices' own client.
package nl.obvinex.driverappgps.stubs

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap

object FusedLocationStub {
    private val listeners = ConcurrentHashMap<LocationCallback, LocationListener>()

    fun client(context: Context): FusedLocationProviderClient {
        val manager = context.getSystemService(LocationManager::class.java)
        return Proxy.newProxyInstance(
            FusedLocationProviderClient::class.java.classLoader,
            arrayOf(FusedLocationProviderClient::class.java),
        ) { _, method, args ->
            // As the real client, asking for locations needs a location permission; removal does not.
            if (method.name == "requestLocationUpdates" || method.name == "getCurrentLocation") requireLocationPermission(context)
            // Only the callback-and-Looper form of requestLocationUpdates is served; other
            // overloads the real client offers, such as one with a PendingIntent, throw here.
            when {
                method.name == "requestLocationUpdates" && args?.size == 3 && args[1] is LocationCallback ->
                    request(manager, args[0] as LocationRequest, args[1] as LocationCallback, args[2] as Looper)
                method.name == "removeLocationUpdates" && args?.singleOrNull() is LocationCallback ->
                    Tasks.forResult<Void>(null).also { listeners.remove(args[0])?.let(manager::removeUpdates) }
                method.name == "getCurrentLocation" && args?.size == 2 && args[0] is Int ->
                    current(context, manager, args[1] as CancellationToken)
                method.name == "toString" -> "FusedLocationStub"
                else -> throw UnsupportedOperationException("FusedLocationStub has no ${method.name}")
            }
        } as FusedLocationProviderClient
    }

    /** Refuses the call, as the real client does, for an app without a location permission. */
    private fun requireLocationPermission(context: Context) {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) throw SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission")
    }

    private fun request(manager: LocationManager, request: LocationRequest, callback: LocationCallback, looper: Looper): Any {
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult.create(listOf(location))) }
        listeners[callback] = listener
        // GPS provider only, with the request's minimum interval and distance; its priority and
        // interval are ignored, unlike the real client.
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            request.minUpdateIntervalMillis,
            request.minUpdateDistanceMeters,
            listener,
            looper,
        )
        return Tasks.forResult<Void>(null)
    }

    private fun current(context: Context, manager: LocationManager, token: CancellationToken): Any {
        val result = TaskCompletionSource<Location?>()
        val signal = android.os.CancellationSignal()
        token.onCanceledRequested { signal.cancel() }
        // The priority argument is ignored and the GPS provider alone answers, where the real
        // client chooses by priority.
        manager.getCurrentLocation(LocationManager.GPS_PROVIDER, signal, context.mainExecutor) { location ->
            result.trySetResult(location)
        }
        return result.task
    }
}
