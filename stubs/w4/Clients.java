/* Stand-in for the webview plugin's client half. Dart creates its WebViewClient, WebChromeClient,
 * DownloadListener and JavaScriptChannel objects on dev.flutter.pigeon.webview_flutter_android.<Api>.
 * pigeon_defaultConstructor (message [new identifier]; a JavaScriptChannel [new identifier, channel
 * name]) and hands them to the WebView channels. When Android calls one, it sends Dart the pigeon
 * message [itself, the arguments...] on <Api>.<callback>, each Android object as {"instance": n}
 * (added to the instance manager under a new identifier if it isn't held yet). */
package w4;

import channels.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import messaging.MessageReply;

import messenger.BinaryMessenger;

import webview.WebViewApi;

public final class Clients {
    private static final String CHANNEL_PREFIX = "dev.flutter.pigeon.webview_flutter_android.";
    private final BinaryMessenger messenger;
    private final WebViewApi api;

    private Clients(BinaryMessenger messenger, WebViewApi api) {
        this.messenger = messenger;
        this.api = api;
    }

    /** Registers the four constructor channels. */
    public static void setUp(BinaryMessenger messenger, WebViewApi api) {
        Clients clients = new Clients(messenger, api);
        String[] types = {"WebViewClient", "WebChromeClient", "DownloadListener", "JavaScriptChannel"};
        for (int i = 0; i < types.length; i++) {
            int kind = i;
            new MethodChannel(messenger, CHANNEL_PREFIX + types[i] + ".pigeon_defaultConstructor", api.registrar.getCodec(), null, 9).setMessageHandler((message, reply) -> {
                List args = (List) message;
                List result;
                try {
                    Object client = kind == 0 ? new WebViewClientImpl(clients) : kind == 1 ? new WebChromeClientImpl(clients)
                            : kind == 2 ? new DownloadListenerImpl(clients) : new JavaScriptChannel(clients, (String) args.get(1));
                    api.registrar.instances.add(client, ((Number) args.get(0)).longValue());
                    result = Collections.singletonList(null);
                } catch (Throwable th) {
                    result = WebViewApi.wrapError(th);
                }
                reply.L(result);
            });
        }
    }

    /** Sends [args...] on <Api>.<callback>, args[0] being the client; reply, when given, receives Dart's answer. */
    void send(String callback, MessageReply reply, Object... args) {
        ArrayList message = new ArrayList();
        for (Object arg : args) {
            boolean plain = arg == null || arg instanceof String || arg instanceof Number || arg instanceof Boolean || arg instanceof Map;
            message.add(plain ? arg : Collections.singletonMap("instance", api.registrar.instances.identifierOf(arg)));
        }
        new MethodChannel(messenger, CHANNEL_PREFIX + callback, api.registrar.getCodec(), null, 9).send(message, reply);
    }
}
