package nl.obvinex.driverappgps.example;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The page's side of the WebView: keeps every script the bridge sends to the page, in order. */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
  public static final ConcurrentLinkedQueue<String> SCRIPTS = new ConcurrentLinkedQueue<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    SCRIPTS.add(script);
    super.evaluateJavascript(script, callback);
  }
}
