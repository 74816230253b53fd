/*
 * Runs whole camera jobs through AppHost, which here posts and calls named operations, answers
 * permission prompts, supplies location fixes, taps views by id, picks files and steps the app.
 * openCamera starts OwnCamera.capture and waits for OwnCameraActivity; answer and data then wait
 * for the reply to that call. The tests check the reply's JSON, the saved photo and its EXIF, the
 * gallery route, refusals, cancel on back, and that discard deletes only a photo the camera made.
 */
package nl.obvinex.driverappgps.owncamera

import android.Manifest
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import java.io.File
import nl.obvinex.driverappgps.example.AppHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** One test a camera job, through OwnCamera, OwnCameraActivity and the camera stand-in. */
@RunWith(RobolectricTestRunner::class)
class OwnCameraJobsTest {
    /**
     * Output is dropped; the host is closed after each test.
     */
    private val host = AppHost(print = {}).start()
    private val location = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    private val photos = listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION)

    @After
    fun close() = host.close()

    /**
     * Grants the camera, then answers location as asked, and steps at most 300 times until
     * OwnCameraActivity is on top.
     */
    private fun openCamera(locationGranted: Boolean): String {
        val capture = host.post("OwnCamera.capture")
        host.answerPermissions(listOf(Manifest.permission.CAMERA), granted = true)
        host.answerPermissions(location, granted = locationGranted)
        repeat(300) { if (host.top !is OwnCameraActivity) host.step() }
        assertTrue(host.top is OwnCameraActivity)
        return capture
    }

    private fun answer(callbackId: String): JSONObject {
        // Steps up to 300 times until the callback has an answer; getValue throws if none came,
        // and only the first answer counts.
        repeat(300) { if (host.answers[callbackId].isNullOrEmpty()) host.step() }
        return host.answers.getValue(callbackId).first()
    }

    private fun data(callbackId: String) = answer(callbackId).getJSONObject("data")

    @Test
    fun captureCarriesTheFixAtTheShutterIntoTheAnswerAndTheExif() {
        val capture = openCamera(locationGranted = true)
        // The fix is 2 s old when given, so ageMs must be at least 2 000 and within the 30 s
        // freshness limit.
        host.fix(52.0907, 5.1214, 4.2f, null, ageMs = 2_000L)
        host.tap("own_camera_shutter")
        val photo = data(capture)
        assertEquals("camera", photo.getString("source"))
        assertTrue(photo.getBoolean("gps"))
        assertEquals(52.0907, photo.getDouble("latitude"), 1e-9)
        assertEquals(5.1214, photo.getDouble("longitude"), 1e-9)
        assertEquals(4.2, photo.getDouble("accuracyMeters"), 1e-6)
        assertTrue(photo.getLong("ageMs") in 2_000L..30_000L)
        val file = File(photo.getString("path"))
        // The base64 in the answer holds exactly the saved file's bytes.
        assertArrayEquals(file.readBytes(), Base64.decode(photo.getString("base64"), Base64.NO_WRAP))
        val exif = ExifInterface(file)
        assertEquals(52.0907, exif.latLong!![0], 1e-4)
        // 4.2 m accuracy becomes the EXIF rational 420/100.
        assertEquals("420/100", exif.getAttribute(ExifInterface.TAG_GPS_H_POSITIONING_ERROR))
        assertNotNull(exif.getAttribute(ExifInterface.TAG_MAKE))
        assertNotNull(exif.getAttribute(ExifInterface.TAG_MODEL))
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
    }

    @Test
    fun aRefusedLocationStillCapturesWithoutGps() {
        // With location refused the shutter still works, giving gps false and no latitude.
        val capture = openCamera(locationGranted = false)
        host.tap("own_camera_shutter")
        val photo = data(capture)
        assertFalse(photo.getBoolean("gps"))
        assertFalse(photo.has("latitude"))
        assertEquals(null, ExifInterface(File(photo.getString("path"))).latLong)
    }

    @Test
    @Config(shadows = [FailingFixLocationServices::class])
    fun aFailedFixRequestStillCapturesWithoutGps() {
        // The shadow fails the one-shot fix, yet the photo is taken without GPS.
        val capture = openCamera(locationGranted = true)
        host.tap("own_camera_shutter")
        assertFalse(data(capture).getBoolean("gps"))
    }

    @Test
    fun aRefusedCameraRejectsAndBackCancels() {
        val refused = host.post("OwnCamera.capture")
        host.answerPermissions(listOf(Manifest.permission.CAMERA), granted = false)
        assertEquals("CAMERA_PERMISSION_DENIED", answer(refused).getJSONObject("error").getString("message"))

        val capture = openCamera(locationGranted = true)
        // Back closes the camera and resolves the call with canceled, not an error.
        host.back()
        assertTrue(data(capture).getBoolean("canceled"))
        assertFalse(host.top is OwnCameraActivity)
    }

    @Test
    fun galleryJpegReportsWhetherTheFileCarriesGps() {
        for ((name, withGps) in listOf("gallery-gps.jpg" to true, "gallery-plain.jpg" to false)) {
            val capture = openCamera(locationGranted = true)
            host.tap("own_camera_gallery")
            host.answerPermissions(photos, granted = true)
            host.pick("example/photos/$name")
            val photo = data(capture)
            assertEquals("gallery", photo.getString("source"))
            // gps stays false for a gallery pick even with location granted; fileGps says whether
            // the picked file has GPS in its EXIF, and the returned copy is named own-camera-.
            assertFalse(photo.getBoolean("gps"))
            assertEquals(name, withGps, photo.getBoolean("fileGps"))
            assertTrue(File(photo.getString("path")).name.startsWith("own-camera-"))
        }
    }

    @Test
    fun galleryRefusesAFileThatIsNoJpeg() {
        val capture = openCamera(locationGranted = true)
        host.tap("own_camera_gallery")
        host.answerPermissions(photos, granted = true)
        host.pick("src/main/res/mipmap/ic_launcher.png")
        assertEquals("Alleen een JPEG-foto uit de galerij kan worden gebruikt.", answer(capture).getJSONObject("error").getString("message"))
    }

    @Test
    fun discardDeletesOnlyTheAppsOwnPhoto() {
        val capture = openCamera(locationGranted = false)
        host.tap("own_camera_shutter")
        val path = data(capture).getString("path")
        val outside = File.createTempFile("own-camera-", ".jpg")
        // Refused: a matching name outside the app, an empty path, and a file beside the photo
        // without the own-camera- prefix.
        for (rejected in listOf(outside.path, "", File(File(path).parentFile, "other.jpg").path)) {
            val answer = host.call("OwnCamera.discard", JSONObject().put("path", rejected))
            assertEquals(rejected, "CAMERA_DISCARD_REJECTED", answer.getJSONObject("error").getString("message"))
        }
        // The outside file still exists, so the refused discard left it alone.
        assertTrue(outside.delete())
        assertTrue(host.call("OwnCamera.discard", JSONObject().put("path", path)).getBoolean("success"))
        assertFalse(File(path).exists())
    }
}
