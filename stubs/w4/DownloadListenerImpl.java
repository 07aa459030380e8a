/* Stand-in for the webview plugin's DownloadListener that Dart creates (see Clients): Android's
 * download start goes to Dart, Dart's reply to WebViewPigeonHandler.L. */
package w4;

import android.webkit.DownloadListener;

import webview.WebViewPigeonHandler;

public final class DownloadListenerImpl implements DownloadListener {
    private final Clients clients;

    DownloadListenerImpl(Clients clients) {
        this.clients = clients;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        clients.send("DownloadListener.onDownloadStart", new WebViewPigeonHandler(17), this, url, userAgent, contentDisposition, mimetype, contentLength);
    }
}
