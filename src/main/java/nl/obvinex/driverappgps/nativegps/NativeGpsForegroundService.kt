package nl.obvinex.driverappgps.nativegps

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority

/**
 * Asks for a fix every 5 s and accepts them as often as every 2 s. A zero distance threshold still
 * delivers fixes while standing still.
 */
fun buildNativeGpsLocationRequest(): LocationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L)
    .setMinUpdateIntervalMillis(2_000L)
    .setMinUpdateDistanceMeters(0F)
    .build()
