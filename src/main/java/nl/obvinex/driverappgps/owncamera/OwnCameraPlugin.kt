/*
 * Exposes a Capacitor plugin that lets the web layer take a photo through OwnCameraActivity and
 * delete the resulting cache file. A capture first secures camera permission, then asks for
 * location, then launches the activity. The same PluginCall travels through each permission and
 * activity callback, which Capacitor finds by the method-name strings given. The activity's result
 * intent becomes a JS object with the image as Base64, its path, GPS flags and, when present, the
 * fix values.
 */
package nl.obvinex.driverappgps.owncamera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.util.Base64
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.File

@CapacitorPlugin(
    name = "OwnCamera",
    permissions = [
        Permission(alias = OwnCameraPlugin.CAMERA, strings = [Manifest.permission.CAMERA]),
        Permission(
            alias = OwnCameraPlugin.LOCATION,
            strings = [
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ],
        ),
    ],
)
class OwnCameraPlugin : Plugin() {
    @PluginMethod
    fun capture(call: PluginCall) {
        if (getPermissionState(CAMERA) != PermissionState.GRANTED) {
            requestPermissionForAlias(CAMERA, call, "captureAfterCamera")
            return
        }
        requestLocationThenOpen(call)
    }

    @PermissionCallback
    private fun captureAfterCamera(call: PluginCall) {
        // Camera denial ends the call, so the activity is never started without camera permission.
        if (getPermissionState(CAMERA) != PermissionState.GRANTED) {
            call.reject("CAMERA_PERMISSION_DENIED")
            return
        }
        requestLocationThenOpen(call)
    }

    private fun requestLocationThenOpen(call: PluginCall) {
        if (getPermissionState(LOCATION) != PermissionState.GRANTED) {
            requestPermissionForAlias(LOCATION, call, "openAfterLocation")
            return
        }
        openCamera(call)
    }

    @PermissionCallback
    private fun openAfterLocation(call: PluginCall) {
        // Location is asked for but not required: the camera opens whatever the user answered, so
        // a capture can come back without a fix.
        openCamera(call)
    }

    /**
     * Verwijdert een eigen fotobestand ("own-camera-*") direct in de cachemap.
     * Elk ander of leeg pad wordt geweigerd met CAMERA_DISCARD_REJECTED.
     */
    @PluginMethod
    fun discard(call: PluginCall) {
        val rawPath = call.getString("path")
        val file = rawPath?.takeIf { it.isNotBlank() }?.let(::File)
        val cacheRoot = context.cacheDir.canonicalFile
        val target = file?.canonicalFile
        // canonicalFile resolves dots and symlinks before the check, so only a file directly in
        // the cache root, not a subfolder, with the own-camera- prefix passes; e.g.
        // cache/sub/../own-camera-1.jpg is accepted but cache/sub/own-camera-1.jpg is rejected.
        if (target == null || target.parentFile != cacheRoot || !target.name.startsWith("own-camera-")) {
            call.reject("CAMERA_DISCARD_REJECTED")
            return
        }
        // The call resolves even when delete returns false, for example if the file is already
        // gone.
        target.delete()
        call.resolve()
    }

    private fun openCamera(call: PluginCall) {
        startActivityForResult(call, Intent(context, OwnCameraActivity::class.java), "onCaptureResult")
    }

    @ActivityCallback
    private fun onCaptureResult(call: PluginCall, result: ActivityResult) {
        // The error extra is checked before the result code, so the activity can reject the call
        // whatever code it returns.
        val error = result.data?.getStringExtra("error")
        if (!error.isNullOrBlank()) {
            call.reject(error)
            return
        }
        // A non-OK result without an error, such as the user backing out, resolves as canceled
        // instead of rejecting.
        if (result.resultCode != Activity.RESULT_OK) {
            call.resolve(JSObject().put("canceled", true).put("gps", false))
            return
        }
        val path = result.data?.getStringExtra("path")
        if (path.isNullOrBlank()) {
            call.reject("CAMERA_CAPTURE_EMPTY")
            return
        }
        val file = File(path)
        // The whole file is read into memory and encoded as one string; NO_WRAP keeps line breaks
        // out of the Base64.
        call.resolve(
            JSObject()
                .put("canceled", false)
                .put("base64", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
                .put("path", file.absolutePath)
                .put("gps", result.data?.getBooleanExtra("gps", false) == true)
                .put("source", result.data?.getStringExtra("source") ?: "camera")
                .put("fileGps", result.data?.getBooleanExtra("fileGps", false) == true)
                .apply {
                    // Fix fields are added only when latitude is present; the other values fall
                    // back to zero if missing, and the intent key accuracy is exposed as
                    // accuracyMeters.
                    if (result.data?.hasExtra("latitude") == true) {
                        put("latitude", result.data?.getDoubleExtra("latitude", 0.0))
                        put("longitude", result.data?.getDoubleExtra("longitude", 0.0))
                        put("accuracyMeters", result.data?.getFloatExtra("accuracy", 0f)?.toDouble())
                        put("ageMs", result.data?.getLongExtra("ageMs", 0))
                    }
                },
        )
    }

    companion object {
        const val CAMERA = "camera"
        const val LOCATION = "location"
    }
}
