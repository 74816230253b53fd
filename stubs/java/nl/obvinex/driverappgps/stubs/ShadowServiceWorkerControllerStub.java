// Stand-in for the WebView provider's service worker controller, which Robolectric lacks (its
// ServiceWorkerController.getInstance() throws). Capacitor's bridge only hands it a client.
package nl.obvinex.driverappgps.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerControllerStub {
  private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
    private ServiceWorkerClient client;

    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      throw new UnsupportedOperationException("No service worker settings without a WebView");
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
      this.client = client;
    }
  };

  @Implementation
  public static ServiceWorkerController getInstance() {
    return CONTROLLER;
  }
}
