/* Stand-in for the webview plugin's WebChromeClient that Dart creates (see Clients): Android's
 * progress, custom view, permission, geolocation prompt and console callbacks go to Dart, Dart's
 * reply to WebViewPigeonHandler.L (the prompt's reply is not read). A console message goes as
 * its data {message, lineNumber, level, sourceId}. */
package w4;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Map;

import webview.WebViewPigeonHandler;

public final class WebChromeClientImpl extends WebChromeClient {
    private final Clients clients;

    WebChromeClientImpl(Clients clients) {
        this.clients = clients;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        clients.send("WebChromeClient.onProgressChanged", new WebViewPigeonHandler(26), this, view, newProgress);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        clients.send("WebChromeClient.onShowCustomView", new WebViewPigeonHandler(28), this, view, callback);
    }

    @Override
    public void onHideCustomView() {
        clients.send("WebChromeClient.onHideCustomView", new WebViewPigeonHandler(25), this);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        clients.send("WebChromeClient.onPermissionRequest", new WebViewPigeonHandler(27), this, request);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        clients.send("WebChromeClient.onGeolocationPermissionsShowPrompt", null, this, origin, callback);
    }

    /** Type 29 takes L's default branch, onConsoleMessage's. */
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        clients.send("WebChromeClient.onConsoleMessage", new WebViewPigeonHandler(29), this, Map.of("message", message.message(),
                "lineNumber", message.lineNumber(), "level", message.messageLevel().name(), "sourceId", message.sourceId()));
        return true;
    }
}
