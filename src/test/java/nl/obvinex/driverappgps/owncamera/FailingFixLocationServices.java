// Test shadow: a fused location client whose one-shot fix request fails, as on a provider error.
package nl.obvinex.driverappgps.owncamera;

import android.app.Activity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class FailingFixLocationServices {
  @Implementation
  public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
    // The proxy implements the whole client interface: getCurrentLocation returns an already
    // failed task, and any other method throws, so an unexpected call shows up at once.
    return (FusedLocationProviderClient) Proxy.newProxyInstance(
        FusedLocationProviderClient.class.getClassLoader(),
        new Class<?>[] {FusedLocationProviderClient.class},
        (proxy, method, args) -> {
          if (!method.getName().equals("getCurrentLocation")) throw new UnsupportedOperationException(method.getName());
          return Tasks.forException(new IllegalStateException("location provider failed"));
        });
  }
}
