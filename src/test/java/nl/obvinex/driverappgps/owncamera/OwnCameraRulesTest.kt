/*
 * Tests OwnCamera's rules one by one: which fix may go with a photo, how EXIF is filled in, which
 * gallery files pass, how photo-picker URIs map to MediaStore, and how discard checks a path. copy
 * puts an example photo into a temporary folder, so tests that rewrite or delete it leave the
 * original alone.
 */
package nl.obvinex.driverappgps.owncamera

import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.util.Date
import nl.obvinex.driverappgps.example.AppHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OwnCameraRulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun copy(name: String) = File("example/photos/$name").copyTo(folder.newFile(), overwrite = true)

    @Test
    fun onlyAFreshInRangeFixAttaches() {
        // The fourth argument is the age: 0 to 30 000 ms inclusive is fresh and a negative age is
        // refused; latitude must stay within ±90 and longitude within ±180.
        assertNull(freshFix(52.0, 5.0, 3f, -1, 0))
        assertEquals(OwnCameraFix(52.0, 5.0, 3f, 0, 9), freshFix(52.0, 5.0, 3f, 0, 9))
        assertEquals(30_000L, freshFix(-90.0, 180.0, 3f, 30_000, 0)?.ageMs)
        assertNull(freshFix(52.0, 5.0, 3f, 30_001, 0))
        assertNull(freshFix(90.5, 5.0, 3f, 0, 0))
        assertNull(freshFix(52.0, -180.5, 3f, 0, 0))
        // The age is shutter time minus the stored fix time, 10 000 − 6 000 = 4 000; a fix stamped
        // after the shutter, or none, gives null.
        assertEquals(4_000L, fixAtShutter(StoredFix(52.0, 5.0, 3f, 6_000), 10_000)?.ageMs)
        assertNull(fixAtShutter(StoredFix(52.0, 5.0, 3f, 11_000), 10_000))
        assertNull(fixAtShutter(null, 10_000))
    }

    @Test
    fun exifStampFillsOnlyWhatIsMissing() {
        val photo = copy("gallery-plain.jpg")
        // The file already names a maker; the stamp must keep it and fill only model, original
        // time and positioning error.
        ExifInterface(photo).apply { setAttribute(ExifInterface.TAG_MAKE, "Camera maker"); saveAttributes() }
        stampOwnCameraExif(photo, OwnCameraFix(52.0, 5.0, 4.237f, 0, 0), "Phone maker", "Model 1", Date(0))
        val exif = ExifInterface(photo)
        assertEquals("Camera maker", exif.getAttribute(ExifInterface.TAG_MAKE))
        assertEquals("Model 1", exif.getAttribute(ExifInterface.TAG_MODEL))
        // Date(0) is written in the local time zone, so it reads as 1969 or 1970.
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)!!.matches(Regex("^19(69|70):\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d$")))
        // 4.237 m is rounded to centimetres, giving 424/100.
        assertEquals("424/100", exif.getAttribute(ExifInterface.TAG_GPS_H_POSITIONING_ERROR))
        // NaN, negative and infinite accuracies leave the tag unset.
        for (accuracy in listOf(Float.NaN, -1f, Float.POSITIVE_INFINITY)) {
            val other = copy("gallery-plain.jpg")
            stampOwnCameraExif(other, OwnCameraFix(52.0, 5.0, accuracy, 0, 0), "m", "m", Date(0))
            assertNull(ExifInterface(other).getAttribute(ExifInterface.TAG_GPS_H_POSITIONING_ERROR))
        }
    }

    @Test
    fun galleryTakesAJpegAndRefusesHiddenGpsAndOtherFormats() {
        assertTrue(requireJpegWithGps(copy("gallery-gps.jpg")))
        assertFalse(requireJpegWithGps(copy("gallery-plain.jpg")))
        val hidden = copy("gallery-plain.jpg")
        // A 0,0 position counts as hidden GPS: the call throws GALLERY_GPS_HIDDEN and deletes the
        // file.
        ExifInterface(hidden).apply { setLatLong(0.0, 0.0); saveAttributes() }
        assertEquals(GALLERY_GPS_HIDDEN, assertThrows(IllegalStateException::class.java) { requireJpegWithGps(hidden) }.message)
        assertFalse(hidden.exists())
        val png = File("src/main/res/mipmap/ic_launcher.png").copyTo(folder.newFile(), overwrite = true)
        // A non-JPEG and an empty file throw IllegalArgumentException, and the PNG is deleted as
        // well.
        assertThrows(IllegalArgumentException::class.java) { requireJpegWithGps(png) }
        assertFalse(png.exists())
        val empty = folder.newFile()
        assertThrows(IllegalArgumentException::class.java) { requireJpegWithGps(empty) }
    }

    @Test
    fun photoPickerUrisMapToTheirMediaStoreImage() {
        // Only a photo-picker URI with a numeric last segment maps, to the MediaStore image of
        // that ID; a documents URI, a direct media URI and a non-numeric ID give null.
        val picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/42")
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42"), pickerMediaUri(picked))
        assertNull(pickerMediaUri(Uri.parse("content://com.android.providers.media.documents/document/image%3A42")))
        assertNull(pickerMediaUri(Uri.parse("content://media/external/images/media/42")))
        assertNull(pickerMediaUri(Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/x")))
    }

    @Test
    fun discardResolvesThePathBeforeItChecksIt() {
        AppHost(print = {}).start().use { host ->
            val cache = host.activity.cacheDir
            File(cache, "sub").mkdirs()
            val nested = File(cache, "sub/own-camera-1.jpg").apply { writeText("x") }
            val direct = File(cache, "own-camera-2.jpg").apply { writeText("x") }
            fun discard(path: String) = host.call("OwnCamera.discard", JSONObject().put("path", path)).getBoolean("success")
            // A photo in a subfolder is refused and kept, even though its name fits.
            assertFalse(discard(nested.path))
            assertTrue(nested.exists())
            // The .. is resolved first, so this path names a direct child of the cache and is
            // removed.
            assertTrue(discard("${cache.path}/sub/../own-camera-2.jpg"))
            assertFalse(direct.exists())
            // A fitting path whose file is already gone still reports success.
            assertTrue(discard(File(cache, "own-camera-gone.jpg").path))
        }
    }
}
