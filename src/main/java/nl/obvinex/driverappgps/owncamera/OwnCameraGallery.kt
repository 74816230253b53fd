package nl.obvinex.driverappgps.owncamera

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.InputStream

const val GALLERY_GPS_HIDDEN =
    "Android heeft de GPS uit deze galerijfoto verborgen. Er is niets geüpload. " +
        "Zet bij Instellingen > Apps > Driver App GPS > Rechten > Foto's en video's op 'Alles toestaan' " +
        "en kies de foto opnieuw."

/**
 * Rechten die samen met de galerij-import gevraagd worden; vanaf API 29 hoort
 * ACCESS_MEDIA_LOCATION erbij om GPS uit de foto te kunnen lezen.
 */
internal fun galleryPermissions(): Array<String> =
    when {
        // From API 33 READ_MEDIA_IMAGES replaces READ_EXTERNAL_STORAGE for images.
        Build.VERSION.SDK_INT >= 33 ->
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            )
        Build.VERSION.SDK_INT >= 29 ->
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            )
        else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

/**
 * Geeft de originele media-URI (met GPS-gegevens) van de gekozen foto terug, of null als
 * ACCESS_MEDIA_LOCATION ontbreekt of er geen MediaStore-URI te vinden is.
 */
internal fun originalMediaUri(context: Context, picked: Uri): Uri? {
    // getMediaUri and setRequireOriginal need API 29, so older versions read the picked URI
    // directly.
    if (Build.VERSION.SDK_INT < 29) return null
    if (context.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION)
        != PackageManager.PERMISSION_GRANTED
    ) {
        return null
    }
    val media = try {
        // A URI that getMediaUri cannot map may throw. That counts as no match, and the picker id
        // is tried next.
        MediaStore.getMediaUri(context, picked)
    } catch (e: Exception) {
        null
    }
        ?: pickerMediaUri(picked)
        ?: return null
    // Opening this original URI without ACCESS_MEDIA_LOCATION raises SecurityException.
    return MediaStore.setRequireOriginal(media)
}

/** Zet een URI van de systeemfotokiezer om naar de MediaStore-afbeeldings-URI met hetzelfde id. */
internal fun pickerMediaUri(picked: Uri): Uri? {
    // Only URIs with authority "media", a "picker" segment and a numeric last segment are mapped.
    // For example, ".../picker/.../42" becomes the images URI for id 42.
    if (picked.authority != "media" || "picker" !in picked.pathSegments) return null
    val id = picked.lastPathSegment?.toLongOrNull() ?: return null
    return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
}

private fun openGallerySource(context: Context, picked: Uri): InputStream {
    val original = originalMediaUri(context, picked)
    if (original != null) {
        try {
            // A null stream or a SecurityException falls through to the picked URI, whose GPS may
            // be hidden.
            context.contentResolver.openInputStream(original)?.let { return it }
        } catch (e: SecurityException) {
            // Terugvallen op de gekozen URI zelf.
        }
    }
    return context.contentResolver.openInputStream(picked) ?: throw IllegalStateException("GALLERY_READ_FAILED")
}

/**
 * Kopieert de galerijfoto naar [target] en controleert daarna de bestandsbytes: alleen een JPEG
 * wordt geaccepteerd, en een bestand waarvan de GPS verborgen is wordt verwijderd.
 */
internal fun copyGalleryJpeg(context: Context, picked: Uri, target: File): Boolean {
    // The copy is written before it is checked. requireJpegWithGps deletes target when it rejects
    // it.
    openGallerySource(context, picked).use { input ->
        target.outputStream().use { output -> input.copyTo(output) }
    }
    return requireJpegWithGps(target)
}

internal fun requireJpegWithGps(file: File): Boolean {
    val header = ByteArray(2)
    val read = file.inputStream().use { it.read(header) }
    // A JPEG starts with the bytes FF D8. Shorter files and other formats are deleted and
    // rejected.
    if (read != 2 || header[0] != 0xFF.toByte() || header[1] != 0xD8.toByte()) {
        file.delete()
        throw IllegalArgumentException("Alleen een JPEG-foto uit de galerij kan worden gebruikt.")
    }
    val exif = ExifInterface(file)
    val latLong = exif.latLong
    // A position of exactly 0,0 is treated as no position.
    if (latLong != null && (latLong[0] != 0.0 || latLong[1] != 0.0)) return true
    // A latitude tag without a usable position is treated as hidden GPS. The file is deleted, so
    // nothing is uploaded.
    if (exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
        file.delete()
        throw IllegalStateException(GALLERY_GPS_HIDDEN)
    }
    // false means a valid JPEG without GPS tags. The file is kept.
    return false
}
