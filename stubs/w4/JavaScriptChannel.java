/* Stand-in for the webview plugin's JavaScriptChannel that Dart creates (see Clients): the object a
 * page's scripts reach under channelName; their postMessage goes to Dart, Dart's reply to
 * WebViewPigeonHandler.L. */
package w4;

import android.webkit.JavascriptInterface;

import webview.WebViewPigeonHandler;

public final class JavaScriptChannel {
    public final String channelName;
    private final Clients clients;

    JavaScriptChannel(Clients clients, String channelName) {
        this.clients = clients;
        this.channelName = channelName;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        clients.send("JavaScriptChannel.postMessage", new WebViewPigeonHandler(19), this, message);
    }
}
