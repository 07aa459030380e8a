package webview;

import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import messaging.MessageHandler;
import messaging.MessageReply;

/**
 * Serves one WebView channel, picked by index (see CommonUtils.setUpWebViewChannels). The message
 * is the argument list; the first argument is the WebView, except for the constructor (the new
 * identifier) and setWebContentsDebuggingEnabled (the flag). The reply is [result], or the
 * failure as WebViewApi.wrapError encodes it.
 */
public final class WebViewHandler implements MessageHandler {
    public final WebViewApi api;
    public final int index;

    public WebViewHandler(WebViewApi api, int index) {
        this.api = api;
        this.index = index;
    }

    @Override
    public void onMessage(Object message, MessageReply reply) {
        List args = (List) message;
        List result;
        try {
            WebView webView = index == 0 || index == 19 ? null : (WebView) args.get(0);
            Object value = null;
            switch (index) {
                case 0:
                    api.registrar.instances.add(new WebView(api.registrar.context), ((Number) args.get(0)).longValue());
                    break;
                case 1:
                    webView.setDownloadListener((DownloadListener) args.get(1));
                    break;
                case 2:
                    // The settings become an instance of their own, under the identifier given.
                    api.registrar.instances.add(webView.getSettings(), ((Number) args.get(1)).longValue());
                    break;
                case 3:
                    webView.setWebChromeClient((WebChromeClient) args.get(1));
                    break;
                case 4:
                    // The color comes as a number that may be wider than an int; its low 32 bits are the ARGB value.
                    webView.setBackgroundColor(((Number) args.get(1)).intValue());
                    break;
                case 5:
                    webView.destroy();
                    break;
                case 6:
                    webView.loadData((String) args.get(1), (String) args.get(2), (String) args.get(3));
                    break;
                case 7:
                    webView.loadDataWithBaseURL((String) args.get(1), (String) args.get(2), (String) args.get(3),
                            (String) args.get(4), (String) args.get(5));
                    break;
                case 8:
                    webView.loadUrl((String) args.get(1), (Map<String, String>) args.get(2));
                    break;
                case 9: {
                    // The post data comes as a list of numbers.
                    List data = (List) args.get(2);
                    byte[] bytes = new byte[data.size()];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = ((Number) data.get(i)).byteValue();
                    }
                    webView.postUrl((String) args.get(1), bytes);
                    break;
                }
                case 10:
                    value = webView.getUrl();
                    break;
                case 11:
                    webView.goForward();
                    break;
                case 12:
                    value = webView.canGoBack();
                    break;
                case 13:
                    value = webView.canGoForward();
                    break;
                case 14:
                    webView.goBack();
                    break;
                case 15:
                    webView.reload();
                    break;
                case 16:
                    webView.clearCache((Boolean) args.get(1));
                    break;
                case 17:
                    // Answered when the WebView hands over the script's result.
                    webView.evaluateJavascript((String) args.get(1), scriptResult -> reply.L(Collections.singletonList(scriptResult)));
                    return;
                case 18:
                    value = webView.getTitle();
                    break;
                case 19:
                    WebView.setWebContentsDebuggingEnabled((Boolean) args.get(0));
                    break;
                case 20:
                    webView.setWebViewClient((WebViewClient) args.get(1));
                    break;
                case 21: {
                    // Arguments: the WebView and the channel object, which holds the name scripts reach it by.
                    w4.JavaScriptChannel channel = (w4.JavaScriptChannel) args.get(1);
                    webView.addJavascriptInterface(channel, channel.channelName);
                    break;
                }
                default:
                    webView.removeJavascriptInterface((String) args.get(1));
                    break;
            }
            result = Collections.singletonList(value);
        } catch (Throwable th) {
            result = WebViewApi.wrapError(th);
        }
        reply.L(result);
    }
}
