// Stand-in for the device's installed WebView package, which Robolectric lacks: Capacitor's bridge
// wants a recent one (the service worker controller is ShadowServiceWorkerControllerStub).
// Installed by the start example and the tests, never by the app.
package nl.obvinex.driverappgps.stubs

import android.content.pm.PackageInfo
import org.robolectric.shadows.ShadowWebView

object WebViewProviderStub {
    fun install() {
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "131.0.6778.200"
            },
        )
    }
}
