/*
 * Drives the WebView pigeon channels the way Dart does. Objects are created with
 * pigeon_defaultConstructor under an identifier chosen by the caller and later referred to as
 * {"instance": n}. When WebView clients and callbacks are triggered from the Android side, they
 * send lists of arguments to Dart. sent() reads the last list, and the tests pass its references
 * back on other channels to act on the Android objects. Failures come back as [name, message,
 * details] lists, or as an empty reply.
 */
package webview;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import harness.DartSide;

import java.io.FileInputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import messaging.MessageCodecs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewPigeonTest {
    private static final String CHANNEL_PREFIX = "dev.flutter.pigeon.webview_flutter_android.";
    /**
     * A one-element list holding null is the success reply of a pigeon call with no return value.
     */
    private static final List NONE = singletonList(null);
    private static final Map VIEW = singletonMap("instance", 1);
    /**
     * Loaded once for the class from the working directory; if loading fails, the error surfaces
     * when the class is first used.
     */
    private static final X509Certificate X509 = exampleCertificate();
    /**
     * JUnit builds a new test object for each test, so each test launches its own activity and has
     * its own set of identifiers.
     */
    private final DartSide dart = new DartSide();

    /** The instance manager MainActivity gave the webview view factory and every pigeon channel. */
    private w4.c_2 instances() {
        return (w4.c_2) dart.activity().flutterEngine.platformViewsController.factories.get("plugins.flutter.io/webview").source;
    }

    private Object pigeon(String channel, Object... args) {
        // Pigeon messages carry their arguments as one list.
        return dart.message(CHANNEL_PREFIX + channel, asList(args));
    }

    private static Map ref(long identifier) {
        return singletonMap("instance", identifier);
    }

    /** WebView 1 with a WebViewClient (2), WebChromeClient (3), DownloadListener (4) and JavaScriptChannel "Bridge" (5). */
    private WebView webViewWithClients() {
        // Loop step i creates object i + 2 and attaches it, so step 0 makes WebViewClient 2 and
        // calls setWebViewClient.
        pigeon("WebView.pigeon_defaultConstructor", 1);
        String[] types = {"WebViewClient", "WebChromeClient", "DownloadListener", "JavaScriptChannel"};
        String[] setters = {"setWebViewClient", "setWebChromeClient", "setDownloadListener", "addJavaScriptChannel"};
        for (int i = 0; i < types.length; i++) {
            // Only the JavaScriptChannel reads the name.
            pigeon(types[i] + ".pigeon_defaultConstructor", i + 2, "Bridge");
            pigeon("WebView." + setters[i], VIEW, ref(i + 2));
        }
        return (WebView) instances().e(1);
    }

    /** What the last Android callback sent Dart: [client, arguments...], objects as {"instance": n}. */
    private List sent() {
        List<Object[]> sent = dart.sentToDart();
        // Only the last message is used; sentToDart also drops everything sent before it.
        return (List) sent.get(sent.size() - 1)[1];
    }

    private WebChromeClient chrome() {
        return ((WebView) instances().e(1)).getWebChromeClient();
    }

    /** Plays an SSL error with the example certificate on WebView 1; Dart gets [client, view, handler, error, name, certificate]. */
    private List sslError(SslErrorHandler handler, int code) {
        WebView webView = (WebView) instances().e(1);
        // The code becomes the SslError's primary error, and the client's callback sends the error
        // to Dart.
        webView.getWebViewClient().onReceivedSslError(webView, handler, new SslError(code, new SslCertificate(X509)));
        return sent();
    }

    private static X509Certificate exampleCertificate() {
        // A relative path, resolved against the process working directory.
        try (FileInputStream in = new FileInputStream("examples/cert.pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getEncoded throws a checked exception, which the last test uses to show how checked failures
     * are wrapped.
     */
    private static Certificate unencodable() {
        return new Certificate("X.509") {
            @Override
            public byte[] getEncoded() throws CertificateEncodingException {
                throw new CertificateEncodingException("no encoding");
            }

            @Override
            public void verify(PublicKey key) {
            }

            @Override
            public void verify(PublicKey key, String sigProvider) {
            }

            @Override
            public String toString() {
                return "certificate";
            }

            @Override
            public PublicKey getPublicKey() {
                return null;
            }
        };
    }

    /**
     * Records what Dart's grant or deny did so the test can check it afterwards.
     */
    private static class Request extends PermissionRequest {
        String[] granted;
        boolean denied;

        @Override
        public Uri getOrigin() {
            return null;
        }

        @Override
        public String[] getResources() {
            return new String[0];
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    @Test
    public void webViewIsMadeLoadedReadAndDestroyed() {
        assertEquals(NONE, pigeon("WebView.pigeon_defaultConstructor", 1));
        WebView webView = (WebView) instances().e(1);
        // The WebView's settings object is stored under identifier 2.
        pigeon("WebView.settings", VIEW, 2);
        assertSame(webView.getSettings(), instances().e(2));
        pigeon("WebView.loadUrl", VIEW, "https://example.com/a", singletonMap("Accept-Language", "tr"));
        assertEquals("tr", shadowOf(webView).getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertEquals(singletonList("https://example.com/a"), pigeon("WebView.getUrl", VIEW));
        pigeon("WebView.loadData", VIEW, "<b>Hi</b>", "text/html", "utf-8");
        assertEquals("<b>Hi</b>", shadowOf(webView).getLastLoadData().data);
        pigeon("WebView.loadDataWithBaseUrl", VIEW, "https://example.com/", "<i>Hi</i>", "text/html", "utf-8", "https://example.com/h");
        assertEquals("https://example.com/h", shadowOf(webView).getLastLoadDataWithBaseURL().historyUrl);
        assertEquals(singletonList(webView.getTitle()), pigeon("WebView.getTitle", VIEW));
        shadowOf(webView).pushEntryToHistory("https://example.com/a");
        shadowOf(webView).pushEntryToHistory("https://example.com/b");
        assertEquals(singletonList(true), pigeon("WebView.canGoBack", VIEW));
        pigeon("WebView.goBack", VIEW);
        assertEquals(singletonList(true), pigeon("WebView.canGoForward", VIEW));
        pigeon("WebView.goForward", VIEW);
        assertEquals(singletonList(false), pigeon("WebView.canGoForward", VIEW));
        pigeon("WebView.reload", VIEW);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        pigeon("WebView.clearCache", VIEW, true);
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
        // Sent as a long; the view stores it as the int color 0xFFFF0000.
        pigeon("WebView.setBackgroundColor", VIEW, 0xFFFF0000L);
        assertEquals(0xFFFF0000, shadowOf(webView).getBackgroundColor());
        // A static call, so it takes no instance reference.
        assertEquals(NONE, pigeon("WebView.setWebContentsDebuggingEnabled", true));

        // The script's answer comes when the WebView hands its result over.
        AtomicReference<Object> answer = new AtomicReference<>();
        // Dispatched by hand because pigeon() waits for a reply and fails with "no answer" after
        // 500 rounds; this reply comes only when the JavaScript callback runs.
        dart.activity().flutterEngine.dartExecutor.dispatch(CHANNEL_PREFIX + "WebView.evaluateJavascript",
                MessageCodecs.INSTANCE.encodeMessage(asList(VIEW, "1+1")), r -> answer.set(MessageCodecs.INSTANCE.decodeMessage(r)));
        assertEquals("1+1", shadowOf(webView).getLastEvaluatedJavascript());
        assertNull(answer.get());
        // Calling the stored callback delivers the reply at once.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(singletonList("2"), answer.get());

        pigeon("WebView.destroy", VIEW);
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // Robolectric's WebView keeps no post data: a WebView that does.
        byte[][] posted = new byte[1][];
        // Registered under identifier 9 so that postUrl reaches this subclass, which keeps the
        // posted bytes.
        instances().add(new WebView(dart.activity()) {
            @Override
            public void postUrl(String url, byte[] data) {
                posted[0] = data;
            }
        }, 9);
        pigeon("WebView.postUrl", ref(9), "https://example.com/p", asList(1, 255));
        // The ints 1 and 255 arrive as the bytes 1 and -1, since (byte) 255 is -1.
        assertArrayEquals(new byte[]{1, -1}, posted[0]);
    }

    @Test
    public void cookieManagerSetsReadsAndRemovesCookies() {
        Map manager = singletonMap("instance", 3);
        // Creates the cookie manager under identifier 3, which manager refers to.
        pigeon("CookieManager.instance", 3);
        pigeon("CookieManager.setCookie", manager, "https://example.com/", "lang=tr");
        assertEquals(singletonList("lang=tr"), pigeon("CookieManager.getCookies", manager, "https://example.com/"));
        pigeon("WebView.pigeon_defaultConstructor", 1);
        assertEquals(NONE, pigeon("CookieManager.setAcceptThirdPartyCookies", manager, VIEW, true));
        assertEquals(singletonList(true), pigeon("CookieManager.removeAllCookies", manager));
        // After removeAllCookies, getCookies answers [null].
        assertEquals(NONE, pigeon("CookieManager.getCookies", manager, "https://example.com/"));
    }

    @Test
    public void sslErrorIsReadByItsCertificateAndProceededOrCancelled() throws Exception {
        WebView webView = webViewWithClients();
        assertSame(instances().e(2), webView.getWebViewClient());
        SslErrorHandler proceeded = new SslErrorHandler();
        // Dart gets [client, view, handler, error, name, certificate], so index 2 is the handler,
        // 3 the error, 4 the distinguished name and 5 the certificate.
        List args = sslError(proceeded, SslError.SSL_UNTRUSTED);
        assertEquals(singletonList("UNTRUSTED"), pigeon("SslError.getPrimaryError", args.get(3)));
        assertEquals(singletonList("example.com"), pigeon("SslCertificateDName.getCName", args.get(4)));
        assertEquals(singletonList("OU=Web,O=Example,CN=example.com"), pigeon("SslCertificateDName.getDName", args.get(4)));
        assertEquals(singletonList("Example"), pigeon("SslCertificateDName.getOName", args.get(4)));
        assertEquals(singletonList("Web"), pigeon("SslCertificateDName.getUName", args.get(4)));
        Object encoded = ((List) pigeon("Certificate.getEncoded", args.get(5))).get(0);
        List<Integer> unsigned = new ArrayList<>();
        // The codec sends bytes as unsigned ints, so the expected bytes are masked with 0xFF. The
        // two sides are compared as text so only the numbers matter, not the list type.
        for (byte b : X509.getEncoded()) {
            unsigned.add(b & 0xFF);
        }
        assertEquals(unsigned.toString(), encoded.toString());
        pigeon("SslErrorHandler.proceed", args.get(2));
        assertTrue(shadowOf(proceeded).wasProceedCalled());
        assertFalse(shadowOf(proceeded).wasCancelCalled());

        SslErrorHandler cancelled = new SslErrorHandler();
        pigeon("SslErrorHandler.cancel", sslError(cancelled, SslError.SSL_EXPIRED).get(2));
        assertTrue(shadowOf(cancelled).wasCancelCalled());
        assertFalse(shadowOf(cancelled).wasProceedCalled());
    }

    @Test
    public void sslErrorCodesZeroToFiveHaveKindsAnyOtherIsUnknown() {
        webViewWithClients();
        // The array index is the SslError code; code 6 falls outside the known codes and reads as
        // UNKNOWN.
        String[] kinds = {"NOT_YET_VALID", "EXPIRED", "ID_MISMATCH", "UNTRUSTED", "DATE_INVALID", "INVALID", "UNKNOWN"};
        for (int code = 0; code < kinds.length; code++) {
            assertEquals(singletonList(kinds[code]), pigeon("SslError.getPrimaryError", sslError(new SslErrorHandler(), code).get(3)));
        }
    }

    @Test
    public void androidObjectsHandedToDartActOnItsCalls() {
        WebView webView = webViewWithClients();
        assertSame(instances().e(3), webView.getWebChromeClient());
        assertSame(instances().e(4), shadowOf(webView).getDownloadListener());
        assertSame(instances().e(5), shadowOf(webView).getJavascriptInterface("Bridge"));
        boolean[] ran = new boolean[2];
        // The message is bound to a main-looper handler and carries a runnable, so sendToTarget
        // only queues it; dart.run(10) then runs it.
        webView.getWebViewClient().onFormResubmission(webView, null, Message.obtain(new Handler(Looper.getMainLooper()), () -> ran[0] = true));
        // onFormResubmission sends [client, view, dontResend, resend], so index 3 is the message.
        assertEquals(NONE, pigeon("AndroidMessage.sendToTarget", sent().get(3)));
        dart.run(10);
        assertTrue(ran[0]);
        chrome().onShowCustomView(new View(dart.activity()), () -> ran[1] = true);
        // Index 2 is the CustomViewCallback, after the client and the view.
        pigeon("CustomViewCallback.onCustomViewHidden", sent().get(2));
        assertTrue(ran[1]);
        List geolocation = new ArrayList();
        chrome().onGeolocationPermissionsShowPrompt("https://example.com",
                (origin, allow, retain) -> geolocation.addAll(asList(origin, allow, retain)));
        // The prompt sends [client, origin, callback]; Dart invokes the callback with origin,
        // allow and retain.
        pigeon("GeolocationPermissionsCallback.invoke", sent().get(2), "https://example.com", true, false);
        assertEquals(asList("https://example.com", true, false), geolocation);
        Request request = new Request();
        chrome().onPermissionRequest(request);
        // A permission request is sent as [client, request].
        Object requestRef = sent().get(1);
        pigeon("PermissionRequest.grant", requestRef, singletonList(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals(asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), asList(request.granted));
        pigeon("PermissionRequest.deny", requestRef);
        assertTrue(request.denied);
    }

    @Test
    public void webViewShowsAsAPlatformViewByItsIdentifier() {
        pigeon("WebView.pigeon_defaultConstructor", 4);
        WebView webView = (WebView) instances().e(4);
        String type = "plugins.flutter.io/webview";
        // params 4 names the WebView created above; the create call answers true.
        assertEquals(true, dart.ok("flutter/platform_views", "create", Map.of("id", 3, "viewType", type, "params", 4)));
        // The view is placed in the activity's content container, and dispose takes it out again.
        assertEquals(android.R.id.content, ((View) webView.getParent()).getId());
        dart.ok("flutter/platform_views", "dispose", Map.of("id", 3));
        assertNull(webView.getParent());
        // No identifier, no view: an error.
        assertEquals("error", dart.call("flutter/platform_views", "create", Map.of("id", 5, "viewType", type)).get(0));
    }

    @Test
    public void failuresAreAnsweredAsErrorListsOrAnEmptyReply() {
        webViewWithClients();
        // A handler that throws (the WebView is no SslErrorHandler) gets an empty reply; the run goes on.
        assertNull(pigeon("SslErrorHandler.proceed", VIEW));
        chrome().onShowCustomView(null, () -> { throw new w4.a_2("code", "message", "details"); });
        assertEquals(asList("code", "message", "details"), pigeon("CustomViewCallback.onCustomViewHidden", sent().get(2)));
        chrome().onShowCustomView(null, () -> { throw new IllegalStateException("gone"); });
        // Any other exception is reported by its simple class name and toString. The details begin
        // with its cause and stack trace.
        List other = (List) pigeon("CustomViewCallback.onCustomViewHidden", sent().get(2));
        assertEquals(asList("IllegalStateException", "java.lang.IllegalStateException: gone"), other.subList(0, 2));
        assertTrue(((String) other.get(2)).startsWith("Cause: null, Stacktrace: java.lang.IllegalStateException: gone"));
        // A non-string resource fails the grant, which grants nothing.
        Request request = new Request();
        chrome().onPermissionRequest(request);
        // Copying the Integer 5 into the String[] of resources throws ArrayStoreException before
        // grant is reached, so nothing is granted.
        assertEquals("ArrayStoreException", ((List) pigeon("PermissionRequest.grant", sent().get(1), singletonList(5))).get(0));
        assertNull(request.granted);
        // A checked encoding failure takes the generic path inside a RuntimeException.
        instances().add(unencodable(), 9);
        List wrapped = (List) pigeon("Certificate.getEncoded", ref(9));
        assertEquals("RuntimeException", wrapped.get(0));
        assertTrue(((String) wrapped.get(2)).startsWith("Cause: java.security.cert.CertificateEncodingException: no encoding"));
        // The glue's own channels encode alike: an unknown identifier reads as a null WebView.
        assertEquals("NullPointerException", ((List) pigeon("WebView.getUrl", ref(99))).get(0));
    }
}
