// Stand-in for the camera hardware behind CameraX, which Robolectric lacks. Real CameraX builds the
// use cases; these shadows stand in only where CameraX would reach the device: the process camera
// provider binds use cases without opening a camera, and ImageCapture.takePicture writes a real JPEG
// (with the metadata's location as EXIF GPS, as CameraX does) to the requested file.
package nl.obvinex.driverappgps.stubs;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.LifecycleCameraProviderImpl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class CameraHardwareStub {
  private static final Set<UseCase> BOUND = ConcurrentHashMap.newKeySet();

  private CameraHardwareStub() {}

  /** ProcessCameraProvider.getInstance, as Kotlin callers reach it through the companion. */
  @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider$Companion", isInAndroidSdk = false)
  public static class ShadowProviderCompanion {
    @Implementation
    public ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
      return Futures.immediateFuture(ReflectionHelpers.callConstructor(
          ProcessCameraProvider.class,
          ClassParameter.from(LifecycleCameraProviderImpl.class, new LifecycleCameraProviderImpl())));
    }
  }

  @Implements(value = ProcessCameraProvider.class, isInAndroidSdk = false)
  public static class ShadowProvider {
    @Implementation
    public void unbindAll() {
      BOUND.clear();
    }

    @Implementation
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
      BOUND.addAll(Arrays.asList(useCases));
      // Returns null where CameraX returns the bound Camera.
      return null;
    }
  }

  @Implements(value = ImageCapture.class, isInAndroidSdk = false)
  public static class ShadowCapture {
    @RealObject private ImageCapture capture;

    @Implementation
    public void takePicture(
        ImageCapture.OutputFileOptions options, Executor executor, ImageCapture.OnImageSavedCallback callback) {
      executor.execute(() -> {
        if (!BOUND.contains(capture)) {
          callback.onError(new ImageCaptureException(
              ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null));
          return;
        }
        // Only file output works: with a MediaStore or stream target there is no file and the
        // write ends in an error, where CameraX saves the photo.
        File file = options.getFile();
        try {
          writeJpeg(file, options.getMetadata().getLocation());
          callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(file)));
        } catch (IOException | RuntimeException e) {
          callback.onError(new ImageCaptureException(ImageCapture.ERROR_FILE_IO, "Failed to write " + file, e));
        }
      });
    }
  }

  private static void writeJpeg(File file, Location location) throws IOException {
    // The photo is always a fixed 640×480 single-colour frame, not a camera image.
    BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D graphics = image.createGraphics();
    graphics.setColor(new Color(0x55, 0x6b, 0x2f));
    graphics.fillRect(0, 0, 640, 480);
    graphics.dispose();
    if (!ImageIO.write(image, "jpg", file)) throw new IOException("No JPEG writer");
    if (location != null) {
      ExifInterface exif = new ExifInterface(file);
      exif.setGpsInfo(location);
      exif.saveAttributes();
    }
  }
}
