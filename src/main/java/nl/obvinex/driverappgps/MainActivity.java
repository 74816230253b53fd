/*
 * Starts the app as a Capacitor bridge activity with three app-specific plugins registered for the
 * web layer.
 */
package nl.obvinex.driverappgps;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import nl.obvinex.driverappgps.appupdate.AppUpdatePlugin;
import nl.obvinex.driverappgps.nativegps.NativeGpsPlugin;
import nl.obvinex.driverappgps.owncamera.OwnCameraPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, where BridgeActivity sets up the bridge that
        // loads the registered plugins.
        registerPlugin(NativeGpsPlugin.class);
        registerPlugin(OwnCameraPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
