// Stand-in for Google Play services' LocationServices entry point under Robolectric: it gives out
// FusedLocationStub's client, which hands on to the platform's LocationManager.
package nl.obvinex.driverappgps.stubs;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServicesStub {
  @Implementation
  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return FusedLocationStub.INSTANCE.client(context);
  }

  @Implementation
  public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
    return FusedLocationStub.INSTANCE.client(activity);
  }
}
