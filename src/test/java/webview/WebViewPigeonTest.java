package webview;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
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
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebView;

import harness.DartSide;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import messaging.MessageCodecs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewPigeonTest {
    private static final String P = "dev.flutter.pigeon.webview_flutter_android.";
    private static final List NONE = singletonList(null);
    private final DartSide dart = new DartSide();
    private int next = 100;

    /** The instance manager MainActivity gave the webview view factory and every pigeon channel. */
    private w4.c_2 instances() {
        return (w4.c_2) dart.activity().flutterEngine.platformViewsController.factories.get("plugins.flutter.io/webview").source;
    }

    /** Sends a pigeon message; arguments that are not JSON values go as {"instance": n}, held under a new n. */
    private Object host(String channel, Object... args) {
        List values = new ArrayList();
        for (Object arg : args) {
            boolean plain = arg == null || arg instanceof String || arg instanceof Boolean || arg instanceof Number
                    || arg instanceof List || arg instanceof Map;
            if (!plain) {
                instances().add(arg, ++next);
                arg = singletonMap("instance", next);
            }
            values.add(arg);
        }
        return dart.message(P + channel, values);
    }

    private static Certificate certificate(byte[] encoded) {
        return new Certificate("X.509") {
            @Override
            public byte[] getEncoded() throws CertificateEncodingException {
                if (encoded == null) {
                    throw new CertificateEncodingException("no encoding");
                }
                return encoded;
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
        Map view = singletonMap("instance", 1);
        assertEquals(NONE, host("WebView.pigeon_defaultConstructor", 1));
        WebView webView = (WebView) instances().e(1);
        host("WebView.settings", view, 2);
        assertSame(webView.getSettings(), instances().e(2));
        host("WebView.loadUrl", view, "https://example.com/a", singletonMap("Accept-Language", "tr"));
        assertEquals("tr", shadowOf(webView).getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertEquals(singletonList("https://example.com/a"), host("WebView.getUrl", view));
        host("WebView.loadData", view, "<b>Hi</b>", "text/html", "utf-8");
        assertEquals("<b>Hi</b>", shadowOf(webView).getLastLoadData().data);
        assertEquals(singletonList(webView.getTitle()), host("WebView.getTitle", view));
        shadowOf(webView).pushEntryToHistory("https://example.com/a");
        shadowOf(webView).pushEntryToHistory("https://example.com/b");
        assertEquals(singletonList(true), host("WebView.canGoBack", view));
        host("WebView.goBack", view);
        assertEquals(singletonList(true), host("WebView.canGoForward", view));
        host("WebView.goForward", view);
        assertEquals(singletonList(false), host("WebView.canGoForward", view));
        host("WebView.setBackgroundColor", view, 0xFFFF0000L);
        assertEquals(0xFFFF0000, shadowOf(webView).getBackgroundColor());
        assertEquals(NONE, host("WebView.setWebContentsDebuggingEnabled", true));

        // The script's answer comes when the WebView hands its result over.
        AtomicReference<Object> answer = new AtomicReference<>();
        dart.activity().flutterEngine.dartExecutor.dispatch(P + "WebView.evaluateJavascript",
                MessageCodecs.INSTANCE.encodeMessage(asList(view, "1+1")), r -> answer.set(MessageCodecs.INSTANCE.decodeMessage(r)));
        assertEquals("1+1", shadowOf(webView).getLastEvaluatedJavascript());
        assertNull(answer.get());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(singletonList("2"), answer.get());

        host("WebView.destroy", view);
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void cookieManagerSetsReadsAndRemovesCookies() {
        Map manager = singletonMap("instance", 3);
        host("CookieManager.instance", 3);
        host("CookieManager.setCookie", manager, "https://example.com/", "lang=tr");
        assertEquals(singletonList("lang=tr"), host("CookieManager.getCookies", manager, "https://example.com/"));
        assertEquals(NONE, host("CookieManager.setAcceptThirdPartyCookies", manager, new WebView(dart.activity()), true));
        assertEquals(singletonList(true), host("CookieManager.removeAllCookies", manager));
        assertEquals(NONE, host("CookieManager.getCookies", manager, "https://example.com/"));
    }

    @Test
    public void certificateNamesComeFromTheDistinguishedName() {
        String dName = "CN=example.com, O=Example, OU=Web";
        Object name = new SslCertificate(dName, "CN=CA", (Date) null, null).getIssuedTo();
        assertEquals(singletonList("example.com"), host("SslCertificateDName.getCName", name));
        assertEquals(singletonList(dName), host("SslCertificateDName.getDName", name));
        assertEquals(singletonList("Example"), host("SslCertificateDName.getOName", name));
        assertEquals(singletonList("Web"), host("SslCertificateDName.getUName", name));
    }

    @Test
    public void hostHandlersActOnTheirInstances() {
        boolean[] ran = new boolean[2];
        assertEquals(NONE, host("AndroidMessage.sendToTarget", Message.obtain(new Handler(Looper.getMainLooper()), () -> ran[0] = true)));
        dart.run(10);
        assertTrue(ran[0]);
        assertEquals(singletonList(asList(1, 2, 3)), host("Certificate.getEncoded", certificate(new byte[]{1, 2, 3})));
        host("CustomViewCallback.onCustomViewHidden", (CustomViewCallback) () -> ran[1] = true);
        assertTrue(ran[1]);
        List geolocation = new ArrayList();
        host("GeolocationPermissionsCallback.invoke",
                (GeolocationPermissions.Callback) (origin, allow, retain) -> geolocation.addAll(asList(origin, allow, retain)),
                "https://example.com", true, false);
        assertEquals(asList("https://example.com", true, false), geolocation);
        Request request = new Request();
        host("PermissionRequest.grant", request, singletonList(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals(asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), asList(request.granted));
        host("PermissionRequest.deny", request);
        assertTrue(request.denied);
    }

    @Test
    public void webViewShowsAsAPlatformViewByItsIdentifier() {
        host("WebView.pigeon_defaultConstructor", 4);
        WebView webView = (WebView) instances().e(4);
        String type = "plugins.flutter.io/webview";
        assertEquals(true, dart.ok("flutter/platform_views", "create", Map.of("id", 3, "viewType", type, "params", 4)));
        assertEquals(android.R.id.content, ((View) webView.getParent()).getId());
        dart.ok("flutter/platform_views", "dispose", Map.of("id", 3));
        assertNull(webView.getParent());
        // No identifier, no view.
        assertEquals(false, dart.ok("flutter/platform_views", "create", Map.of("id", 5, "viewType", type)));
    }

    @Test
    public void pigeonErrorGivesItsFieldsAnyOtherThrowableItsClassTextAndStack() {
        assertEquals(asList("code", "message", "details"), host("CustomViewCallback.onCustomViewHidden",
                (CustomViewCallback) () -> { throw new w4.a_2("code", "message", "details"); }));
        List other = (List) host("CustomViewCallback.onCustomViewHidden",
                (CustomViewCallback) () -> { throw new IllegalStateException("gone"); });
        assertEquals(asList("IllegalStateException", "java.lang.IllegalStateException: gone"), other.subList(0, 2));
        assertTrue(((String) other.get(2)).startsWith("Cause: null, Stacktrace: java.lang.IllegalStateException: gone"));
        // A checked encoding failure takes the generic path inside a RuntimeException.
        List wrapped = (List) host("Certificate.getEncoded", certificate(null));
        assertEquals("RuntimeException", wrapped.get(0));
        assertTrue(((String) wrapped.get(2)).startsWith("Cause: java.security.cert.CertificateEncodingException: no encoding"));
        // The glue's own channels encode alike: an unknown identifier reads as a null WebView.
        assertEquals("NullPointerException", ((List) host("WebView.getUrl", singletonMap("instance", 99))).get(0));
    }

    @Test
    public void sslErrorCodesZeroToFiveHaveKindsAnyOtherIsUnknown() {
        String[] kinds = {"NOT_YET_VALID", "EXPIRED", "ID_MISMATCH", "UNTRUSTED", "DATE_INVALID", "INVALID", "UNKNOWN"};
        SslCertificate certificate = new SslCertificate("CN=example.com", "CN=CA", (Date) null, null);
        for (int code = 0; code < kinds.length; code++) {
            assertEquals(singletonList(kinds[code]), host("SslError.getPrimaryError", new SslError(code, certificate)));
        }
    }

    @Test
    public void grantWithANonStringResourceIsAnErrorAndGrantsNothing() {
        Request request = new Request();
        assertEquals("ArrayStoreException", ((List) host("PermissionRequest.grant", request, singletonList(5))).get(0));
        assertNull(request.granted);
    }

    @Test
    public void cancelCancelsAndProceedProceeds() {
        SslErrorHandler cancelled = new SslErrorHandler();
        SslErrorHandler proceeded = new SslErrorHandler();
        host("SslErrorHandler.cancel", cancelled);
        host("SslErrorHandler.proceed", proceeded);
        assertTrue(shadowOf(cancelled).wasCancelCalled());
        assertFalse(shadowOf(cancelled).wasProceedCalled());
        assertTrue(shadowOf(proceeded).wasProceedCalled());
        assertFalse(shadowOf(proceeded).wasCancelCalled());
    }

    @Test
    public void replyHandlersTakeEveryReplyShape() {
        for (int type : new int[]{17, 19, 25, 26, 27, 28, 29}) {
            WebViewPigeonHandler handler = new WebViewPigeonHandler(type);
            handler.L(null);
            handler.L(NONE);
            handler.L(asList("code", "message", null));
        }
    }
}
