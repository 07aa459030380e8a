/* Stand-in for the Dart side of the app: there is no Flutter engine or Dart VM here, so this runs
 * MainActivity under Robolectric and plays a script of JSON lines (the file named by -Dscript) the way
 * the Dart app would talk to it. It prints one line for every reply and every call Java makes to Dart.
 *
 * Script lines (strings may use ${cache} and ${files} for the app's directories):
 *   {"call": channel, "method": m, "args": a}   a method call on a method channel
 *   {"message": channel, "value": v}            a message on a message channel (the pigeon channels)
 *       either with "nowait": true: the main looper does not run after it, so the next lines queue behind it
 *   {"answer": channel, "method": m, "value": v}   from then on Dart answers Java's calls of m on channel
 *       with v; "error": [code, message, details] instead answers an error, "notImplemented": true not
 *       implemented (a message channel's answer has no method: [v] or the error list is its reply)
 *   {"wait": ms}                                advance the main looper (background work runs meanwhile)
 *   {"write": path, "text": t}                  make a text file;  {"wav": path, "seconds": s} a silent WAV
 *   {"relaunch": true}                          recreate the activity with its saved state (the old
 *                                               engine's teardown lines print first)
 *   {"crash": message}                          throw an uncaught exception on a new thread
 *   {"background": true}                        the app goes to the background; false: it comes back
 *   {"broadcast": action, "extras": {k: v}}     send a broadcast intent (e.g. a PiP control)
 *   {"feature": name, "on": true}               give the device a system feature (e.g. picture-in-picture)
 *   {"webview": n, "event": e, ...}             Android calls the clients set on the WebView held under
 *                                               identifier n; e is one of (with its fields):
 *     sslError {certificate: X.509 file (PEM or DER), error: SslError code, default 3 untrusted},
 *     permission {resources: [..]}, showCustomView, hideCustomView, progress {value},
 *     geolocation {origin}, console {text, level: LOG|ERROR|.., line}, download {url, mimetype, length},
 *     postMessage {channel: JavaScriptChannel name, text}, formResubmission (hands over two Messages).
 *   What Android's objects are then told to do prints as "android: ...".
 */
package dartside;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.common.CommonUtils;

import calls.IncomingCall;

import com.alpayazilim.alpaplayer.MainActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import messaging.Codecs;
import messaging.MessageCodecs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DartScript {
    private ActivityController<MainActivity> controller;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("Name the script: -Dscript=path/to/script.jsonl");
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            JSONObject command = new JSONObject(expand(line));
            step(command);
            if (!command.optBoolean("nowait")) {
                settle(20);
            }
        }
        settle(200);
        controller.pause().stop().destroy();
        printToDart();
    }

    private String expand(String line) {
        MainActivity activity = controller.get();
        return line.replace("${cache}", activity.getCacheDir().getAbsolutePath())
                .replace("${files}", activity.getFilesDir().getAbsolutePath());
    }

    private void step(JSONObject command) throws Exception {
        if (command.has("call")) {
            String channel = command.getString("call");
            String method = command.getString("method");
            Object args = MessageCodecs.fromJson(command.opt("args") == null ? JSONObject.NULL : command.get("args"));
            ByteBuffer message = Codecs.INSTANCE.encodeCall(new IncomingCall(method, args));
            dispatch(channel, message, "<- " + channel + " " + method + ": ");
        } else if (command.has("message")) {
            String channel = command.getString("message");
            Object value = MessageCodecs.fromJson(command.get("value"));
            dispatch(channel, MessageCodecs.INSTANCE.encodeMessage(value), "<- " + channel + ": ");
        } else if (command.has("answer")) {
            List envelope = command.has("error") ? (List) MessageCodecs.fromJson(command.get("error"))
                    : command.optBoolean("notImplemented") ? null : Collections.singletonList(MessageCodecs.fromJson(command.opt("value")));
            String channel = command.getString("answer");
            String method = command.optString("method", null);
            controller.get().flutterEngine.dartExecutor.answers.put(channel + " " + method, envelope);
            System.out.println("Dart answers " + channel + (method == null ? "" : " " + method) + " with " + (envelope == null ? "notImplemented" : show(envelope)));
        } else if (command.has("wait")) {
            settle(command.getLong("wait"));
        } else if (command.has("write")) {
            File file = new File(command.getString("write"));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), command.getString("text").getBytes(StandardCharsets.UTF_8));
            System.out.println("wrote " + file);
        } else if (command.has("wav")) {
            writeSilentWav(new File(command.getString("wav")), command.optDouble("seconds", 1));
            System.out.println("wrote " + command.getString("wav"));
        } else if (command.has("relaunch")) {
            List<Object[]> old = controller.get().flutterEngine.dartExecutor.toDart;
            Map<String, List> answers = controller.get().flutterEngine.dartExecutor.answers;
            controller.recreate();
            printToDart(old);
            controller.get().flutterEngine.dartExecutor.answers.putAll(answers);
            System.out.println("relaunched");
        } else if (command.has("crash")) {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(command.optString("crash"));
            }, "script-crash");
            thread.start();
            thread.join();
            System.out.println("crashed on " + thread.getName());
        } else if (command.has("background")) {
            if (command.getBoolean("background")) {
                controller.pause().stop();
                System.out.println("in the background");
            } else {
                controller.restart().resume();
                System.out.println("back in the foreground");
            }
        } else if (command.has("broadcast")) {
            Intent intent = new Intent(command.getString("broadcast")).setPackage(controller.get().getPackageName());
            JSONObject extras = command.optJSONObject("extras");
            if (extras != null) {
                for (String key : (Iterable<String>) extras::keys) {
                    intent.putExtra(key, extras.getString(key));
                }
            }
            controller.get().sendBroadcast(intent);
        } else if (command.has("webview")) {
            webViewEvent(command);
        } else if (command.has("feature")) {
            shadowOf(controller.get().getPackageManager()).setSystemFeature(command.getString("feature"), command.optBoolean("on", true));
        } else {
            throw new IllegalArgumentException("Unknown script line: " + command);
        }
    }

    private void dispatch(String channel, ByteBuffer message, String prefix) {
        controller.get().flutterEngine.dartExecutor.dispatch(channel, message, reply -> {
            Object decoded = MessageCodecs.INSTANCE.decodeMessage(reply);
            String text;
            if (channel.startsWith("dev.flutter.pigeon.")) {
                text = show(decoded);
            } else if (reply == null) {
                text = "notImplemented";
            } else if (decoded instanceof List && ((List) decoded).size() == 1) {
                text = "success " + show(((List) decoded).get(0));
            } else {
                text = "error " + show(decoded);
            }
            System.out.println(prefix + text);
        });
    }

    /** Plays an Android WebView event with real framework objects (see the top of this file). */
    private void webViewEvent(JSONObject command) throws Exception {
        MainActivity activity = controller.get();
        w4.c_2 instances = (w4.c_2) activity.flutterEngine.platformViewsController.factories.get("plugins.flutter.io/webview").source;
        WebView webView = (WebView) instances.e(command.getLong("webview"));
        WebChromeClient chrome = webView.getWebChromeClient();
        switch (command.getString("event")) {
            case "sslError": {
                X509Certificate x509;
                try (FileInputStream in = new FileInputStream(command.getString("certificate"))) {
                    x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                }
                SslErrorHandler handler = new SslErrorHandler() {
                    @Override
                    public void proceed() {
                        System.out.println("android: ssl error handler proceeds");
                    }

                    @Override
                    public void cancel() {
                        System.out.println("android: ssl error handler cancels");
                    }
                };
                SslError error = new SslError(command.optInt("error", SslError.SSL_UNTRUSTED), new SslCertificate(x509), String.valueOf(webView.getUrl()));
                webView.getWebViewClient().onReceivedSslError(webView, handler, error);
                break;
            }
            case "permission": {
                JSONArray list = command.getJSONArray("resources");
                String[] resources = new String[list.length()];
                for (int i = 0; i < resources.length; i++) {
                    resources[i] = list.getString(i);
                }
                chrome.onPermissionRequest(new PermissionRequest() {
                    @Override
                    public Uri getOrigin() {
                        return Uri.parse(String.valueOf(webView.getUrl()));
                    }

                    @Override
                    public String[] getResources() {
                        return resources;
                    }

                    @Override
                    public void grant(String[] granted) {
                        System.out.println("android: permission granted " + Arrays.toString(granted));
                    }

                    @Override
                    public void deny() {
                        System.out.println("android: permission denied");
                    }
                });
                break;
            }
            case "showCustomView":
                chrome.onShowCustomView(new View(activity), () -> System.out.println("android: custom view hidden"));
                break;
            case "hideCustomView":
                chrome.onHideCustomView();
                break;
            case "progress":
                chrome.onProgressChanged(webView, command.getInt("value"));
                break;
            case "geolocation":
                chrome.onGeolocationPermissionsShowPrompt(command.getString("origin"),
                        (origin, allow, retain) -> System.out.println("android: geolocation " + origin + " allow " + allow + " retain " + retain));
                break;
            case "console":
                chrome.onConsoleMessage(new ConsoleMessage(command.getString("text"), String.valueOf(webView.getUrl()), command.optInt("line", 1),
                        ConsoleMessage.MessageLevel.valueOf(command.optString("level", "LOG"))));
                break;
            case "download":
                shadowOf(webView).getDownloadListener().onDownloadStart(command.getString("url"), webView.getSettings().getUserAgentString(),
                        "attachment", command.optString("mimetype", "application/octet-stream"), command.optLong("length", 0));
                break;
            case "postMessage": {
                // As a page script calls it: by the channel's name and the method's.
                Object channel = shadowOf(webView).getJavascriptInterface(command.getString("channel"));
                channel.getClass().getMethod("postMessage", String.class).invoke(channel, command.getString("text"));
                break;
            }
            case "formResubmission":
                webView.getWebViewClient().onFormResubmission(webView, message("form not resent"), message("form resent"));
                break;
            default:
                throw new IllegalArgumentException("Unknown WebView event: " + command);
        }
    }

    private static Message message(String text) {
        return Message.obtain(new Handler(Looper.getMainLooper()), () -> System.out.println("android: " + text));
    }

    /** Runs the main looper for ms of fake time, letting background threads work in between. */
    private void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            printToDart();
        }
        shadowOf(Looper.getMainLooper()).idle();
        printToDart();
    }

    private void printToDart() {
        printToDart(controller.get().flutterEngine.dartExecutor.toDart);
    }

    private static void printToDart(List<Object[]> sent) {
        synchronized (sent) {
            for (Object[] entry : sent) {
                Object message = entry[1];
                if (message instanceof Map && ((Map) message).containsKey("method")) {
                    Map call = (Map) message;
                    System.out.println("-> " + entry[0] + " " + call.get("method") + ": " + show(call.get("args")));
                } else {
                    System.out.println("-> " + entry[0] + ": " + show(message));
                }
            }
            sent.clear();
        }
    }

    private static String show(Object value) {
        return String.valueOf(CommonUtils.toJsonValue(value));
    }

    /** 8 kHz mono 16-bit PCM silence. */
    private static void writeSilentWav(File file, double seconds) throws Exception {
        file.getParentFile().mkdirs();
        int dataBytes = (int) (8000 * seconds) * 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataBytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(16000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataBytes));
            out.write(new byte[dataBytes]);
        }
    }
}
