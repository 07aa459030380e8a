/* Stand-in for the webview plugin's WebViewClient that Dart creates (see Clients): Android's SSL error
 * and form resubmission callbacks go to Dart (L has no branch for their replies). The SSL error message also carries the certificate's
 * issued-to DName and its X.509 certificate, for the SslCertificateDName and Certificate channels. */
package w4;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebViewClientImpl extends WebViewClient {
    private final Clients clients;

    WebViewClientImpl(Clients clients) {
        this.clients = clients;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        SslCertificate certificate = error.getCertificate();
        clients.send("WebViewClient.onReceivedSslError", null, this, view, handler, error,
                certificate.getIssuedTo(), certificate.getX509Certificate());
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        clients.send("WebViewClient.onFormResubmission", null, this, view, dontResend, resend);
    }
}
