/*
 * Runs a full-screen back-camera capture and returns a result Intent with the saved JPEG path and,
 * when a usable fix exists, its coordinates, accuracy and age. A one-shot high-accuracy location
 * request starts at creation and stores its fix. At the shutter press that fix is aged and
 * validated, and a stale or missing fix earns one more request before the photo is taken. A
 * gallery path instead copies a picked JPEG into the cache on the same single-thread executor. The
 * `finished` flag makes the first outcome, whether cancel, success or failure, the only one that
 * sets a result.
 */
package nl.obvinex.driverappgps.owncamera

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.ImageButton

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

import java.io.File
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import nl.obvinex.driverappgps.R

/**
 * The app's own camera: CameraX full screen, with the GPS fix sampled at
 * the shutter press.
 */
class OwnCameraActivity : AppCompatActivity() {

    private var imageCapture: ImageCapture? = null
    private var cameraExecutor: ExecutorService? = null
    /**
     * Latest fix from requestFreshFix. A failed request or a zero-time fix leaves it as it was,
     * and only a SecurityException clears it.
     */
    private var stored: StoredFix? = null
    /**
     * Set when a capture or gallery copy starts and never cleared, since each of those paths ends
     * in succeed, succeedGallery or fail.
     */
    private var capturing = false
    /**
     * Limits the extra request for a fresh fix to one per activity instance.
     */
    private var askedAgain = false
    /**
     * Set by whichever of cancel, succeed or fail runs first, so later calls do nothing.
     */
    private var finished = false

    // Gallery action: the document picker for reading a JPEG, opened after
    // the photo permissions are requested (whatever the user answers).
    private val pickJpeg = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) useGalleryPhoto(uri) }
    /**
     * Its callback ignores which permissions were granted and opens the picker regardless.
     */
    private val photoAccess = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { pickJpeg.launch(arrayOf("image/jpeg")) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.own_camera)
        // One background thread serves both the CameraX save callbacks and the gallery copies, so
        // they run one at a time.
        cameraExecutor = Executors.newSingleThreadExecutor()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = cancelCapture()
        })

        findViewById<ImageButton>(R.id.own_camera_close).setOnClickListener { cancelCapture() }
        findViewById<ImageButton>(R.id.own_camera_shutter).setOnClickListener { takePhoto() }
        findViewById<ImageButton>(R.id.own_camera_gallery).setOnClickListener { openGallery() }

        // Refresh the one-shot fix while the photographer frames the shot.
        requestFreshFix(null)
        startCamera()
    }

    override fun onDestroy() {
        cameraExecutor?.shutdown()
        super.onDestroy()
    }

    private fun cancelCapture() {
        // Back and close both route here. The guard stops a second result once another outcome has
        // finished the activity.
        if (finished) return
        finished = true
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun startCamera() {
        // The provider arrives asynchronously. The listener runs on the main executor, where the
        // use cases are bound to this activity's lifecycle.
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                val preview = Preview.Builder().build()
                val view = findViewById<PreviewView>(R.id.own_camera_preview)
                view.scaleType = PreviewView.ScaleType.FIT_CENTER
                preview.setSurfaceProvider(view.surfaceProvider)
                imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .build()
                // Clears any earlier bindings so that only this preview and capture pair stays
                // bound.
                provider.unbindAll()
                provider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageCapture,
                )
            } catch (e: Exception) {
                fail(e.message ?: "CAMERA_START_FAILED")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /** One-shot fresh fix; [after] runs once the request completes, with
     *  the stored fix updated (null when location access is denied). */
    private fun requestFreshFix(after: (() -> Unit)?) {
        try {
            // Each call uses a new token source that is never cancelled here, so the request runs
            // until the provider completes it.
            LocationServices.getFusedLocationProviderClient(this)
                .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
                .addOnCompleteListener { task ->
                    task.takeIf { it.isSuccessful }?.result
                        ?.takeIf { it.time > 0 }
                        ?.let {
                            // A failed task, a null result or a fix whose time is 0 or less skips
                            // this assignment.
                            stored = StoredFix(
                                it.latitude,
                                it.longitude,
                                it.accuracy,
                                it.time,
                            )
                        }
                    after?.invoke()
                }
        } catch (_: SecurityException) {
            stored = null
            after?.invoke()
        }
    }

    private fun takePhoto() {
        if (finished || capturing) return
        // A tap before startCamera has set imageCapture ends the activity with CAMERA_NOT_READY.
        val capture = imageCapture ?: return fail("CAMERA_NOT_READY")
        val fix = fixAtShutter(stored, System.currentTimeMillis())
        // Example: a fix measured at 1000 ms with the shutter at 40000 ms is 39000 ms old, over
        // the 30000 ms limit. The fix is therefore null, so the first such press requests again,
        // and later presses capture without GPS.
        if (fix == null && !askedAgain) {
            // Expired or never arrived: one fresh attempt, then capture
            // with whatever fix that attempt yields.
            askedAgain = true
            requestFreshFix {
                // The user may have cancelled while the request was pending.
                if (finished) return@requestFreshFix
                // While the request was pending, capturing stayed false, so another tap may
                // already have captured without GPS. In that case captureWith returns at once
                // here.
                captureWith(capture, fixAtShutter(stored, System.currentTimeMillis()))
            }
            return
        }
        captureWith(capture, fix)
    }

    private fun captureWith(capture: ImageCapture, fix: OwnCameraFix?) {
        if (finished || capturing) return
        capturing = true
        // The millisecond timestamp keeps file names apart across captures in the cache directory.
        val file = File(cacheDir, "own-camera-${System.currentTimeMillis()}.jpg")
        val metadata = ImageCapture.Metadata()
        fix?.let {
            metadata.location = Location("own-camera").apply {
                latitude = it.latitude
                longitude = it.longitude
                accuracy = it.accuracyMeters
                // The fix's own measurement time, not the capture time.
                time = it.measuredAtMs
            }
        }
        val options = ImageCapture.OutputFileOptions.Builder(file)
            .setMetadata(metadata) // location only when a fix exists
            .build()
        capture.takePicture(
            options,
            cameraExecutor ?: ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // EXIF: timestamp, camera identity and, only when a
                    // fix exists, GPS.
                    stampOwnCameraExif(file, fix, Build.MANUFACTURER, Build.MODEL, Date())
                    // `fix` is the one validated at the shutter, so the reported age reflects the
                    // press, not the save.
                    runOnUiThread { succeed(file, fix) }
                }

                override fun onError(exception: ImageCaptureException) {
                    runOnUiThread { fail(exception.message ?: "CAMERA_CAPTURE_FAILED") }
                }
            },
        )
    }

    /** Gallery action: pick a JPEG; missing photo permissions are requested
     *  first. */
    private fun openGallery() {
        if (finished || capturing) return
        // Only permissions not yet granted are requested. If none are missing, the picker opens
        // directly.
        val missing = galleryPermissions().filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            pickJpeg.launch(arrayOf("image/jpeg"))
        } else {
            photoAccess.launch(missing.toTypedArray())
        }
    }

    /** Copies the picked photo into the app's cache off the main thread;
     *  [capturing] guards the shutter while the copy is in flight. */
    private fun useGalleryPhoto(uri: Uri) {
        if (finished || capturing) return
        capturing = true
        val file = File(cacheDir, "own-camera-${System.currentTimeMillis()}.jpg")
        // Without the executor the copy cannot start, and fail ends the activity even though
        // capturing is already set.
        val executor = cameraExecutor ?: return fail("GALLERY_READ_FAILED")
        executor.execute {
            try {
                // Logs only the authority and whether an original media URI resolves, not the URI
                // itself.
                Log.i(
                    "OwnCamera",
                    "gallery picked authority=${uri.authority} " +
                        "original=${originalMediaUri(this, uri) != null}",
                )
                // The returned flag tells whether the copied file carries GPS data, and it is
                // passed on as fileGps.
                val fileGps = copyGalleryJpeg(this, uri, file)
                runOnUiThread { succeedGallery(file, fileGps) }
            } catch (e: Exception) {
                Log.w("OwnCamera", "gallery read failed", e)
                // Removes any partial copy before reporting the error.
                file.delete()
                runOnUiThread { fail(e.message ?: "GALLERY_READ_FAILED") }
            }
        }
    }

    private fun succeedGallery(file: File, fileGps: Boolean) {
        // A result was already set, so this late copy is deleted instead of returned.
        if (finished) { file.delete(); return }
        finished = true
        // Gallery photos always report gps:false; `fileGps` tells whether
        // the copied file itself carries GPS data.
        val result = Intent()
            .putExtra("path", file.absolutePath)
            .putExtra("gps", false)
            .putExtra("source", "gallery")
            .putExtra("fileGps", fileGps)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    private fun succeed(file: File, fix: OwnCameraFix?) {
        // A result was already set, for example by a cancel during the save, so the new photo is
        // deleted.
        if (finished) { file.delete(); return }
        finished = true
        val result = Intent()
            .putExtra("path", file.absolutePath)
            .putExtra("gps", fix != null)
        if (fix != null) {
            result.putExtra("latitude", fix.latitude)
            result.putExtra("longitude", fix.longitude)
            result.putExtra("accuracy", fix.accuracyMeters)
            // The age is the shutter time minus the fix time, for example 12000 for a fix taken 12
            // s before the press.
            result.putExtra("ageMs", fix.ageMs)
        }
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    private fun fail(message: String) {
        if (finished) return
        finished = true
        // Unlike cancelCapture, this cancelled result carries an `error` extra, so callers can
        // tell a failure from a user cancel.
        setResult(Activity.RESULT_CANCELED, Intent().putExtra("error", message))
        finish()
    }
}
