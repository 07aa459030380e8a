package webview;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Collections;
import java.util.List;

import messaging.MessageHandler;
import messaging.MessageReply;

/**
 * Serves one CookieManager channel, picked by index (see CommonUtils.setUpCookieManagerChannels):
 * 0 instance [identifier], 1 setCookie [manager, url, value], 2 removeAllCookies [manager] (answers
 * with the manager's result), 3 setAcceptThirdPartyCookies [manager, webView, accept], 4 getCookies
 * [manager, url]. The reply is [result], or the failure as WebViewApi.wrapError encodes it.
 */
public final class CookieManagerHandler implements MessageHandler {
    public final WebViewApi api;
    public final int index;

    public CookieManagerHandler(WebViewApi api, int index) {
        this.api = api;
        this.index = index;
    }

    @Override
    public void onMessage(Object message, MessageReply reply) {
        List args = (List) message;
        List result;
        try {
            Object value = null;
            switch (index) {
                case 0:
                    api.registrar.instances.add(CookieManager.getInstance(), ((Number) args.get(0)).longValue());
                    break;
                case 1:
                    ((CookieManager) args.get(0)).setCookie((String) args.get(1), (String) args.get(2));
                    break;
                case 2:
                    ((CookieManager) args.get(0)).removeAllCookies(removed -> reply.L(Collections.singletonList(removed)));
                    return;
                case 3:
                    ((CookieManager) args.get(0)).setAcceptThirdPartyCookies((WebView) args.get(1), (Boolean) args.get(2));
                    break;
                default:
                    value = ((CookieManager) args.get(0)).getCookie((String) args.get(1));
                    break;
            }
            result = Collections.singletonList(value);
        } catch (Throwable th) {
            result = WebViewApi.wrapError(th);
        }
        reply.L(result);
    }
}
