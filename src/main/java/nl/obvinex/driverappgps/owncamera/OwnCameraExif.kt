/*
 * Stamps EXIF metadata into an existing image file in place. Make, model and original capture time
 * are written only when the file lacks them, and the fix's accuracy becomes the GPS horizontal
 * positioning error; all changes are written by one save at the end.
 */
package nl.obvinex.driverappgps.owncamera

import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong

internal fun stampOwnCameraExif(
    file: File,
    fix: OwnCameraFix?,
    make: String,
    model: String,
    now: Date,
) {
    val exif = ExifInterface(file)
    if (exif.getAttribute(ExifInterface.TAG_MAKE).isNullOrBlank()) {
        exif.setAttribute(ExifInterface.TAG_MAKE, make)
    }
    if (exif.getAttribute(ExifInterface.TAG_MODEL).isNullOrBlank()) {
        exif.setAttribute(ExifInterface.TAG_MODEL, model)
    }
    if (exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL).isNullOrBlank()) {
        exif.setAttribute(
            ExifInterface.TAG_DATETIME_ORIGINAL,
            SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(now),
        )
    }
    // Accuracy is stored as a rational in hundredths of a meter, e.g. 4.567 m gives 457/100; NaN,
    // infinite or negative accuracy is left out.
    if (fix != null && fix.accuracyMeters.isFinite() && fix.accuracyMeters >= 0) {
        exif.setAttribute(
            ExifInterface.TAG_GPS_H_POSITIONING_ERROR,
            "${(fix.accuracyMeters * 100).roundToLong()}/100",
        )
    }
    exif.saveAttributes()
}
