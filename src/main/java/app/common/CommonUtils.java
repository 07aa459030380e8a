/*
 * Collects static helpers that the rest of the app calls directly, plus one abstract decoding
 * hook. The helpers cover bit-level skipping and variable-length reads on a ParsableBitArray,
 * registration or clearing of the WebView, cookie and SSL certificate message channels on a
 * BinaryMessenger, and deep equality and hashing that compare arrays, lists, maps and signed zeros
 * by value. They also convert values to org.json types, record crash traces and the last process
 * exit in shared preferences, and inspect a legacy secure-storage preferences file into a status
 * map built by buildStatus. saveCrashInfo writes the crash guard preferences that
 * getCrashGuardInfo later reads back, and decode checks its input buffer before handing it to the
 * subclass's decodeBuffer.
 */
package app.common;

import channels.MethodChannel;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import exits.ProcessExitHelper;

import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;

import com.google.common.math.IntMath;

import androidx.media3.common.util.ParsableBitArray;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import windowinfo.WindowInfoApi30;

import values.ValueList;

import messenger.BinaryMessenger;
import messenger.MessageCodec;
import messaging.MessageCodecs;

import support.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.common.collect.ImmutableList;

import kotlin.text.StringsKt;

import androidx.media3.decoder.DecoderInputBuffer;

import androidx.core.view.WindowInsetsCompat;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil.DecoderQueryException;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import perf.PerformanceUtil;

import cipher.CipherAlgorithm;
import cipher.LegacyDecryptor;

import options.StorageOptions;

import storage.LegacyStorage;

import platform.SdkIntHolder;

import reflection.ThrowableMethods;

import semver.Version;

import webview.CookieManagerHandler;
import webview.Preconditions;
import webview.SslCertificateHandler;
import webview.WebViewApi;
import webview.WebViewHandler;

import views.ViewPredicate;


import window.WindowSizeListener;

// Shared static helpers plus abstract decoding hooks.
public abstract class CommonUtils {

    /**
     * Public mutable flag that starts false; no method in this class reads or writes it, so its
     * effect depends entirely on outside callers.
     */
    public static boolean debugEnabled = false;

    // Reads a value escaped across up to three bit fields; -1 when the reader runs out of bits.
    public static int readVarBits(ParsableBitArray reader, int length1, int length2, int length3) {
        // All three widths must be at most 31 so that each (1 << length) - 1 below stays a
        // positive int; a larger width makes checkArgument throw IllegalArgumentException before
        // any bit is read.
        int maxLength = Math.max(Math.max(length1, length2), length3);
        com.google.common.base.Preconditions.checkArgument(maxLength <= 31);
        // An all-ones field acts as the escape value that tells the reader to continue into the
        // next field; with length1 = 5 the escape is 31, and with length2 = 8 it is 255.
        int maskLength1 = (1 << length1) - 1;
        int maskLength2 = (1 << length2) - 1;
        // The result is discarded; checkedAdd throws ArithmeticException if the three escape
        // values together overflow an int, which guarantees that the largest possible sum returned
        // further down cannot wrap around.
        IntMath.checkedAdd(IntMath.checkedAdd(maskLength1, maskLength2), (1 << length3) - 1);
        // Each stage first checks bitsLeft, and a short reader returns -1; bits already consumed
        // by earlier stages are not rewound, so the reader position after a -1 is partway through
        // the value.
        if (reader.bitsLeft() >= length1) {
            int value = reader.readBits(length1);
            // Worked example with widths (5, 8, 16): a first field of 7 returns 7; a first field
            // of 31 reads 8 more bits, and 10 there gives 41; if the 8-bit field is also 255, the
            // value becomes 286 and the 16-bit field is added on top.
            if (value == maskLength1) {
                if (reader.bitsLeft() < length2) {
                    return -1;
                }
                int increment = reader.readBits(length2);
                value += increment;
                if (increment == maskLength2) {
                    if (reader.bitsLeft() < length3) {
                        return -1;
                    }
                    // The third field has no escape check of its own; its raw value is simply
                    // added to the accumulated sum.
                    return reader.readBits(length3) + value;
                }
            }
            return value;
        }
        return -1;
    }

    /**
     * Asks ProcessExitHelper for this package's exit records from the ActivityManager and copies
     * the first record's timestamp, reason label, importance and RSS into the raw map under the
     * keys exitAt, exitReason, exitImportance and exitRssKb. ApplicationExitInfo needs API 30,
     * which is why getCrashGuardInfo calls this only on that level or above.
     */
    public static void putLastExitInfo(Context context, HashMap map) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ApplicationExitInfo> exits = ProcessExitHelper.getExitReasons(activityManager, context.getPackageName());
        // An empty list leaves the map untouched, so callers cannot tell "no exit recorded" apart
        // from "not called".
        ApplicationExitInfo last = exits.isEmpty() ? null : exits.get(0);
        if (last == null) {
            return;
        }
        map.put("exitAt", last.getTimestamp());
        String reason;
        // Only six reason codes get their own label; every other code reported by the platform is
        // recorded as "normal".
        switch (last.getReason()) {
            case ApplicationExitInfo.REASON_SIGNALED:
                reason = "signal";
                break;
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                reason = "memory";
                break;
            case ApplicationExitInfo.REASON_CRASH:
                reason = "crash";
                break;
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                reason = "native";
                break;
            case ApplicationExitInfo.REASON_ANR:
                reason = "anr";
                break;
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                reason = "resources";
                break;
            default:
                reason = "normal";
        }
        map.put("exitReason", reason);
        map.put("exitImportance", last.getImportance());
        // ApplicationExitInfo.getRss reports the resident set size in kilobytes, which the key
        // name reflects.
        map.put("exitRssKb", last.getRss());
    }

    /**
     * Builds a compact text trace of the throwable and its causes, then stores it with the current
     * time and the thread name in the crash guard preferences, replacing any earlier record.
     */
    public static void saveCrashInfo(Context context, Thread thread, Throwable error) {
        StringBuilder trace = new StringBuilder();
        Throwable cause = error;
        // The depth bound limits output to the error, its cause and that cause's cause, and it
        // also ends the loop if a cause chain loops back on itself.
        for (int depth = 0; cause != null && depth < 3; depth++, cause = cause.getCause()) {
            // Every throwable after the first is prefixed with "<- ", marking it as the cause of
            // the line above.
            if (depth > 0) {
                trace.append("<- ");
            }
            trace.append(cause.getClass().getName()).append('\n');
            StackTraceElement[] stackTrace = cause.getStackTrace();
            Iterable frames;
            // Traces longer than 14 frames are cut to their first 14, the innermost calls; a trace
            // of exactly 14 frames is kept whole. Each frame is written as class.method:line on
            // its own indented line.
            if (14 >= stackTrace.length) {
                frames = Arrays.asList(stackTrace);
            } else {
                frames = Arrays.asList(Arrays.copyOfRange(stackTrace, 0, 14));
            }
            for (StackTraceElement element : (Iterable<StackTraceElement>) frames) {
                trace.append("  ").append(element.getClassName())
                        .append('.').append(element.getMethodName())
                        .append(':').append(element.getLineNumber()).append('\n');
            }
        }
        // commit() writes synchronously and returns only once the data is stored, so the record
        // survives even if the process ends right after this call; getCrashGuardInfo reads these
        // same three keys back.
        context.getSharedPreferences("alpa_crash_guard", Context.MODE_PRIVATE)
                .edit()
                .putLong("at", System.currentTimeMillis())
                .putString("thread", thread.getName())
                .putString("trace", trace.toString())
                .commit();
    }

    /**
     * Looks up each named entry in ld and appends it to valueList; names absent from ld contribute
     * null elements, because Map.get returns null for them. When valueList is null, the result
     * depends on how many names there are: none or a null array return null, one name returns ld's
     * list itself, and several names build a fresh ValueList. A non-null valueList is modified in
     * place and returned.
     */
    public static ValueList mergeByNames(ValueList valueList, String[] variableNames, Map<String, ValueList> ld) {
        if (valueList == null) {
            if (variableNames == null) {
                return null;
            }
            // With a single name, no new list is created, so the caller receives the same
            // ValueList instance that ld holds and any change to it is visible through ld.
            if (variableNames.length == 1) {
                return ld.get(variableNames[0]);
            }
            // An empty names array skips this block and ends at the final return with valueList
            // still null.
            if (variableNames.length > 1) {
                valueList = new ValueList();
                for (String name : variableNames) {
                    valueList.add(ld.get(name));
                }
                return valueList;
            }
        }
        else if (variableNames != null && variableNames.length == 1) {
            // A single name appends one element, possibly null, to the caller's existing list and
            // returns that same list.
            valueList.add(ld.get(variableNames[0]));
            return valueList;
        }
        else if (variableNames != null && variableNames.length > 1) {
            // Several names are appended in array order; duplicate names append the same looked-up
            // value more than once.
            for (String name : variableNames) {
                valueList.add(ld.get(name));
            }
        }
        // Reached when valueList was null and the names array was empty, when valueList was
        // non-null with null or empty names, or after the multi-name append.
        return valueList;
    }

    /**
     * Each channel gets a handler, or null when webViewApi is null. Calling with null therefore
     * unregisters every cookie channel. The codec falls back to the shared message codec when there is no
     * registrar.
     */
    public static void setUpCookieManagerChannels(BinaryMessenger binaryMessenger, WebViewApi webViewApi) {
        MethodChannel channel;
        MessageCodec codec = webViewApi != null && webViewApi.registrar != null ? webViewApi.registrar.getCodec() : MessageCodecs.INSTANCE;
        // Every channel shares the messenger and codec and receives the same trailing null and 9
        // arguments. Each CookieManagerHandler gets its own index, 0 to 4, in the order the
        // channels are registered here.
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.instance", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new CookieManagerHandler(webViewApi, 0));
        }
        else {
            channel.setMessageHandler(null);
        }
        // Each channel is registered or cleared independently, so a repeated call with a different
        // webViewApi replaces the previous handlers channel by channel.
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.setCookie", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new CookieManagerHandler(webViewApi, 1));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.removeAllCookies", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new CookieManagerHandler(webViewApi, 2));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.setAcceptThirdPartyCookies", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new CookieManagerHandler(webViewApi, 3));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.getCookies", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new CookieManagerHandler(webViewApi, 4));
        }
        else {
            channel.setMessageHandler(null);
        }
    }

    /**
     * Registers four distinguished-name getter channels using the same pattern as the cookie
     * channels: a non-null webViewApi installs SslCertificateHandler instances with indexes 0 to 3
     * in registration order, and a null one clears all four handlers.
     */
    public static void setUpSslCertificateChannels(BinaryMessenger binaryMessenger, WebViewApi webViewApi) {
        MethodChannel channel;
        // The registrar's codec is used only when both webViewApi and its registrar are present;
        // otherwise the shared MessageCodecs.INSTANCE is used, including for the clearing calls.
        MessageCodec codec = webViewApi != null && webViewApi.registrar != null ? webViewApi.registrar.getCodec() : MessageCodecs.INSTANCE;
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getCName", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new SslCertificateHandler(webViewApi, 0));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getDName", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new SslCertificateHandler(webViewApi, 1));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getOName", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new SslCertificateHandler(webViewApi, 2));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getUName", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new SslCertificateHandler(webViewApi, 3));
        }
        else {
            channel.setMessageHandler(null);
        }
    }

    /**
     * Registers 23 WebView operation channels, or clears all of them when webViewApi is null.
     * Every index from 0 to 22 appears exactly once, but the indexes are not in registration
     * order.
     */
    public static void setUpWebViewChannels(BinaryMessenger binaryMessenger, WebViewApi webViewApi) {
        MethodChannel channel;
        MessageCodec codec = webViewApi != null && webViewApi.registrar != null ? webViewApi.registrar.getCodec() : MessageCodecs.INSTANCE;
        // The WebViewHandler index is tied to the operation, not to its position in this list: the
        // constructor uses 0, settings uses 2, and the indexes 1, 3, 4 and 5 belong to the last
        // four channels registered below.
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_defaultConstructor", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 0));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.settings", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 2));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadData", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 6));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadDataWithBaseUrl", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 7));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadUrl", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 8));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.postUrl", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 9));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.getUrl", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 10));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.canGoBack", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 12));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.canGoForward", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 13));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.goBack", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 14));
        }
        else {
            channel.setMessageHandler(null);
        }
        // goForward is given index 11, which sits between getUrl at 10 and canGoBack at 12, even
        // though it is registered after goBack at 14; any new channel must use the index the
        // handler expects, not the next free position.
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.goForward", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 11));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.reload", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 15));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.clearCache", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 16));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.evaluateJavascript", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 17));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.getTitle", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 18));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebContentsDebuggingEnabled", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 19));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebViewClient", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 20));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.addJavaScriptChannel", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 21));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.removeJavaScriptChannel", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 22));
        }
        else {
            channel.setMessageHandler(null);
        }
        // setDownloadListener, setWebChromeClient, setBackgroundColor and destroy take the low
        // indexes 1, 3, 4 and 5 even though they are registered last.
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setDownloadListener", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 1));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebChromeClient", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 3));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setBackgroundColor", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 4));
        }
        else {
            channel.setMessageHandler(null);
        }
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.destroy", codec, null, 9);
        if (webViewApi != null) {
            channel.setMessageHandler(new WebViewHandler(webViewApi, 5));
        }
        else {
            channel.setMessageHandler(null);
        }
    }

    /**
     * Advances the reader past a block that is between 13 and 24 bits long: a fixed 3 + 8 bits,
     * then two flag bits, then optional 5-bit and 6-bit fields controlled by those flags. With
     * both flags set, 3 + 8 + 2 + 5 + 6 = 24 bits are consumed.
     */
    public static void skipHrdFlags(ParsableBitArray bitReader) {
        bitReader.skipBits(3);
        bitReader.skipBits(8);
        // Both flags are read before either optional field is skipped, so the 5-bit field, when
        // present, comes right after the flags and before the 6-bit field.
        boolean fixedFrameRateInfoFlag = bitReader.readBit();
        boolean lowDelayHrdFlag = bitReader.readBit();
        if (fixedFrameRateInfoFlag) {
            bitReader.skipBits(5);
        }
        if (lowDelayHrdFlag) {
            bitReader.skipBits(6);
        }
    }
    /**
     * Skips a variable-length block whose 2-bit mode picks its layout. Mode 0 is a fixed 6 more
     * bits. Modes 1 and 2 first read an entry count, and mode 3 consumes only the count. Nothing
     * is returned; the only effect is the reader's new position.
     */
    public static void skipPredictionBits(ParsableBitArray bitReader) {
        int mode = bitReader.readBits(2);
        if (mode == 0) {
            bitReader.skipBits(6);
            return;
        }
        // The count is readVarBits(5, 8, 16) + 1, so a first field of 3 gives 4 entries. If the
        // reader runs short, readVarBits returns -1 and the count becomes 0, so mode 1 then skips
        // nothing and the mode 2 loop does not run.
        int chunkCountIdx = readVarBits(bitReader, 5, 8, 16) + 1;
        if (mode == 1) {
            // In mode 1 every entry is a fixed 7 bits; 4 entries skip 28 bits.
            bitReader.skipBits(chunkCountIdx * 7);
            return;
        }
        if (mode == 2) {
            // One bit picks the field widths for every entry. When it is set, the multiplier is 1
            // and the fields are 7 and 8 bits wide; when it is clear, the multiplier is 5 and the
            // fields are 5 and 6 bits wide.
            boolean shortBitRate = bitReader.readBit();
            int multFactor = shortBitRate ? 1 : 5;
            int qpBit = shortBitRate ? 7 : 5;
            int qpMask = shortBitRate ? 8 : 6;
            for (int i = 0; i < chunkCountIdx; i++) {
                int qpWeight;
                // An entry that starts with a set bit is a fixed 7 more bits, and its weight
                // counts as 0, so no trailing flag is read for it.
                if (bitReader.readBit()) {
                    bitReader.skipBits(7);
                    qpWeight = 0;
                } else {
                    // Because of short-circuit evaluation, the qpBit-wide field is read only when
                    // the 2-bit code equals 3; a further bit is skipped only if that field,
                    // multiplied by the factor, is non-zero.
                    if ((bitReader.readBits(2) == 3) && bitReader.readBits(qpBit) * multFactor != 0) {
                        bitReader.skipBit();
                    }
                    // The weight is the qpMask-wide field times the factor; for example, with the
                    // flag clear a 6-bit value of 36 gives 5 * 36 = 180. Weights other than 0 and
                    // 180 consume one extra bit here, and one more bit is always skipped after
                    // that.
                    qpWeight = bitReader.readBits(qpMask) * multFactor;
                    if (qpWeight != 0 && qpWeight != 180) {
                        bitReader.skipBit();
                    }
                    bitReader.skipBit();
                }
                // For weights other than 0 and 180, a trailing bit is read, and if it is set, i++
                // makes that one entry use up two places of the count.
                if ((qpWeight != 0) && (qpWeight != 180)) {
                    if (bitReader.readBit()) {
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Packs an inspection outcome into a raw HashMap under the fixed keys state, reason,
     * entryCount, willDiscardOnNextAccess and details. Every return in inspectLegacyStorage goes
     * through here, so callers always see the same five keys.
     */
    public static HashMap buildStatus(String state, String reason, int entryCount, boolean willDiscard, String details) {
        HashMap map = new HashMap<>();
        map.put("state", state);
        map.put("reason", reason);
        map.put("entryCount", entryCount);
        map.put("willDiscardOnNextAccess", willDiscard);
        map.put("details", details);
        return map;
    }

    /**
     * Depth-first search that tests each view before its children and stops at the first match. A
     * null view returns false, and a ViewGroup with no matching descendant also returns false. The
     * recursion goes as deep as the view tree, and predicate must not be null.
     */
    public static boolean anyViewMatches(View view, ViewPredicate predicate) {
        if (view == null) {
            return false;
        }
        if (predicate.test(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (anyViewMatches(viewGroup.getChildAt(i), predicate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Recursively converts a value into something org.json accepts. Null becomes JSONObject.NULL,
     * JSON containers and NULL pass through unchanged, collections and arrays (including primitive
     * arrays, read through reflection) become JSONArray, maps become JSONObject, and boxed
     * primitives and strings are kept as they are. Other java.* types become their toString(), and
     * anything else becomes null.
     */
    public static Object toJsonValue(Object object) {
        if (object == null) {
            return JSONObject.NULL;
        }
        if (object instanceof JSONArray || object instanceof JSONObject) {
            return object;
        }
        // Checked apart from the instanceof tests above so that JSONObject.NULL passes through
        // unchanged, rather than falling through to the java.* branch or returning null.
        if (object.equals(JSONObject.NULL)) {
            return object;
        }
        try {
            if (object instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object entry : (Collection)object) {
                    array.put(toJsonValue(entry));
                }
                return array;
            }
            if (object.getClass().isArray()) {
                JSONArray array = new JSONArray();
                // java.lang.reflect.Array reads int[], double[] and other primitive arrays as well
                // as object arrays, boxing each element before it is converted.
                int length = Array.getLength(object);
                for (int i=0; i<length; i++) {
                    array.put(toJsonValue(Array.get(object, i)));
                }
                return array;
            }
            if (object instanceof Map) {
                JSONObject jsonObject = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>)object).entrySet()) {
                    // A non-String key makes the cast throw ClassCastException, which the catch
                    // below turns into a null result for the whole map. A value that converts to
                    // null is passed to JSONObject.put, which removes the mapping instead of
                    // storing it, so that entry drops out.
                    jsonObject.put((String) entry.getKey(), toJsonValue(entry.getValue()));
                }
                return jsonObject;
            }
            if (object instanceof Boolean
                || object instanceof Byte
                || object instanceof Character
                || object instanceof Double
                || object instanceof Float
                || object instanceof Integer
                || object instanceof Long
                || object instanceof Short) {
                return object;
            }
            if (object instanceof String) {
                return object;
            }
            // Other platform types, such as a BigDecimal, are reduced to their string form. If
            // getPackage() returns null, the resulting NullPointerException is caught and the
            // method returns null.
            if (object.getClass().getPackage().getName().startsWith("java.")) {
                return object.toString();
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Adds suppressed to throwable unless both are the same object, since Throwable.addSuppressed
     * rejects self-suppression with IllegalArgumentException.
     */
    public static void addSuppressedSafe(Throwable throwable, Throwable suppressed) {
        if (throwable == suppressed) {
            return;
        }
        try {
            Integer sdkInt = SdkIntHolder.sdkInt;
            // Only a known SDK level below 19 takes the reflective path through the cached Method,
            // and that path quietly does nothing when the Method is null. An unknown level, where
            // sdkInt is null, calls addSuppressed directly.
            if (sdkInt != null && sdkInt < 19) {
                Method addSuppressed = ThrowableMethods.addSuppressed;
                if (addSuppressed == null) {
                    return;
                }
                addSuppressed.invoke(throwable, suppressed);
            } else {
                throwable.addSuppressed(suppressed);
            }
        } catch (Throwable t) {
            // Anything thrown is passed on unchanged through rethrow, including checked reflection
            // exceptions and the NullPointerException that addSuppressed raises for a null
            // suppressed argument.
            throw rethrow(t);
        }
    }

    /**
     * Finds the host activity, measures the full window bounds in pixels and reports their width
     * and height to the listener together with the display density. A context with no activity
     * returns without calling the listener, and any throwable is passed on unchanged through
     * rethrow.
     */
    public static void reportWindowSize(Context context, WindowSizeListener listener) {
        try {
            Activity activity = findActivity(context);
            if (activity == null) {
                return;
            }

            int sdkInt = Build.VERSION.SDK_INT;
            Rect bounds;
            // On API 30 and above the bounds come from getMaximumWindowMetrics; below that the
            // display's real size fills a rectangle anchored at 0,0.
            if (sdkInt >= 30) {
                bounds = activity.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
            } else {
                WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                Display defaultDisplay = windowManager.getDefaultDisplay();
                Point point = new Point();
                defaultDisplay.getRealSize(point);
                bounds = new Rect(0, 0, point.x, point.y);
            }
            WindowInsetsCompat build;
            if (sdkInt >= 30) {
                if (sdkInt < 30) {
                    throw new Exception("Incompatible SDK version");
                }
                // On API 30 and above WindowInfoApi30.instance computes insets from the activity;
                // on lower levels an empty WindowInsetsCompat is built instead.
                build = WindowInfoApi30.instance.compute(activity);
            } else if (sdkInt >= 29) {
                build = new WindowInsetsCompat.Builder().build();
            } else {
                build = new WindowInsetsCompat.Builder().build();
            }

            int left = bounds.left;
            int top = bounds.top;
            int right = bounds.right;
            int bottom = bounds.bottom;

            // Worked example: bounds of (0, 0, 1080, 2400) report width 1080 and height 2400;
            // reversed edges skip the listener and hand a message naming both values to
            // Preconditions.fail.
            if (left <= right) {
                if (top <= bottom) {
                    listener.onWindowSize(new Rect(left, top, right, bottom).width(),
                            new Rect(left, top, right, bottom).height(),
                            context.getResources().getDisplayMetrics().density);
                } else {
                    Preconditions.fail("top must be less than or equal to bottom, top: " + top + ", bottom: " + bottom);
                }
            } else {
                Preconditions.fail("Left must be less than or equal to right, left: " + left + ", right: " + right);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * A null handler returns null instead of a proxy. The proxy implements only type, which must
     * be an interface visible from this class's loader, otherwise Proxy.newProxyInstance throws
     * IllegalArgumentException.
     */
    public static Object newProxy(Class type, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        ClassLoader classLoader = CommonUtils.class.getClassLoader();
        return type.cast(Proxy.newProxyInstance(classLoader, new Class[]{type}, handler));
    }

    /**
     * Zero passes; for example, name "count" with value -2 throws with the message "count (-2)
     * must be >= 0".
     */
    public static void checkNonNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " (" + value + ") must be >= 0");
        }
    }

    /**
     * Throws ArithmeticException when its argument is false and returns normally when it is true;
     * callers must pass the condition accordingly.
     */
    public static void checkRoundingNecessary(boolean isRoundingNecessary) {
        if (!isRoundingNecessary) {
            throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
        }
    }

    /**
     * Null sources are ignored and an IOException from close is swallowed; unchecked exceptions
     * from close still propagate to the caller.
     */
    public static void closeQuietly(DataSource dataSource) {
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Value-based equality across nested structures. Both arguments must be the same kind to reach
     * a structural branch; mixed pairs such as int[] against long[], or a List against an
     * Object[], fall through to equals. short[], char[] and boolean[] also fall through, so they
     * compare by identity.
     */
    public static boolean deepEquals(Object obj1, Object obj2) {
        if (obj1 == obj2) {
            return true;
        }
        if (obj1 == null || obj2 == null) {
            return false;
        }
        if (obj1 instanceof byte[] && obj2 instanceof byte[]) {
            return Arrays.equals((byte[]) obj1, (byte[]) obj2);
        }
        if (obj1 instanceof int[] && obj2 instanceof int[]) {
            return Arrays.equals((int[]) obj1, (int[]) obj2);
        }
        if (obj1 instanceof long[] && obj2 instanceof long[]) {
            return Arrays.equals((long[]) obj1, (long[]) obj2);
        }
        if (obj1 instanceof double[] && obj2 instanceof double[]) {
            // Arrays.equals on double[] compares bit patterns, so -0.0 and 0.0 would differ; the
            // manual loop instead lets them match and lets NaN equal NaN.
            double[] snd = (double[])obj1;
            int length = snd.length;
            double[] fst = (double[])obj2;
            if (length != fst.length) {
                return false;
            }
            for (int i = 0; i < snd.length; i++) {
                if (!equalsIgnoringSignedZero(snd[i], fst[i])) {
                    return false;
                }
            }
            return true;
        }
        if (obj1 instanceof float[] && obj2 instanceof float[]) {
            float[] snd = (float[])obj1;
            int length = snd.length;
            float[] fst = (float[])obj2;
            if (length != fst.length) {
                return false;
            }
            for (int i = 0; i < snd.length; i++) {
                if (!floatEqualsIgnoringSignedZero(snd[i], fst[i])) {
                    return false;
                }
            }
            return true;
        }
        // Object arrays compare element by element through recursion, so nested arrays, lists and
        // maps inside them are compared by value too.
        if (obj1 instanceof Object[] && obj2 instanceof Object[]) {
            Object[] snd = (Object[])obj1;
            int length = snd.length;
            Object[] fst = (Object[])obj2;
            if (length != fst.length) {
                return false;
            }
            for (int i = 0; i < snd.length; i++) {
                if (!deepEquals(snd[i], fst[i])) {
                    return false;
                }
            }
            return true;
        }
        if (obj1 instanceof List && obj2 instanceof List) {
            List snd = (List<?>)obj1;
            int length = snd.size();
            List fst = (List<?>)obj2;
            if (length != fst.size()) {
                return false;
            }
            Iterator sndIter = snd.iterator();
            Iterator fstIter = fst.iterator();
            // The sizes are already known to be equal, so both iterators run out together and
            // every pair gets compared.
            while (sndIter.hasNext() && fstIter.hasNext()) {
                if (!deepEquals(sndIter.next(), fstIter.next())) {
                    return false;
                }
            }
            return true;
        }
        if (obj1 instanceof Map && obj2 instanceof Map) {
            Map fst = (Map<?, ?>)obj1;
            int length = fst.size();
            Map snd = (Map<?, ?>)obj2;
            if (length != snd.size()) {
                return false;
            }
            // Each key of the first map is looked for by scanning the second map's entries with
            // deep key equality, so byte[] keys match by content, which a plain get() could not
            // do. A matching key with a different value returns false at once, and a key that is
            // not found also returns false. The cost grows with the product of the two map sizes.
            for (Map.Entry<?, ?> fstEntry : ((Set<Map.Entry<?, ?>>)fst.entrySet())) {
                Object key = fstEntry.getKey();
                boolean valuesEqual = false;
                for (Map.Entry<?, ?> sndEntry : ((Set<Map.Entry<?, ?>>)snd.entrySet())) {
                    if (deepEquals(key, sndEntry.getKey())) {
                        if (deepEquals(fstEntry.getValue(), sndEntry.getValue())) {
                            valuesEqual = true;
                            break;
                        } else {
                            return false;
                        }
                    }
                }
                if (!valuesEqual) {
                    return false;
                }
            }
            return true;
        }
        // Boxed Double and Float pairs follow the same zero and NaN rule as the arrays; a Double
        // compared with a Float falls through to equals and is unequal.
        if (obj1 instanceof Double && obj2 instanceof Double) {
            double fst = ((Number)obj1).doubleValue();
            double snd = ((Number)obj2).doubleValue();
            return equalsIgnoringSignedZero(fst, snd);
        }
        if (obj1 instanceof Float && obj2 instanceof Float) {
            float fst = ((Number)obj1).floatValue();
            float snd = ((Number)obj2).floatValue();
            return floatEqualsIgnoringSignedZero(fst, snd);
        }
        return obj1.equals(obj2);
    }

    /**
     * Has the same branch structure as deepEquals, but recurses into itself and uses the Legacy
     * float helpers, whose bodies match the plain ones, so it returns the same result for the same
     * inputs.
     */
    public static boolean deepEqualsLegacy(Object obj1, Object obj2) {
        if (obj1 == obj2) {
            return true;
        }
        if (obj1 == null || obj2 == null) {
            return false;
        }
        if (obj1 instanceof byte[] && obj2 instanceof byte[]) {
            return Arrays.equals((byte[]) obj1, (byte[]) obj2);
        }
        if (obj1 instanceof int[] && obj2 instanceof int[]) {
            return Arrays.equals((int[]) obj1, (int[]) obj2);
        }
        if (obj1 instanceof long[] && obj2 instanceof long[]) {
            return Arrays.equals((long[]) obj1, (long[]) obj2);
        }
        if (obj1 instanceof double[] && obj2 instanceof double[]) {
            double[] snd = (double[])obj1;
            int length = snd.length;
            double[] fst = (double[])obj2;
            if (length != fst.length) {
                return false;
            }
            for (int i = 0; i < snd.length; i++) {
                if (!equalsIgnoringSignedZeroLegacy(snd[i], fst[i])) {
                    return false;
                }
            }
            return true;
        }
        if (obj1 instanceof float[] && obj2 instanceof float[]) {
            float[] snd = (float[])obj1;
            int length = snd.length;
            float[] fst = (float[])obj2;
            if (length != fst.length) {
                return false;
            }
            for (int i = 0; i < snd.length; i++) {
                if (!floatEqualsIgnoringSignedZeroLegacy(snd[i], fst[i])) {
                    return false;
                }
            }
            return true;
        }
        if (obj1 instanceof Object[] && obj2 instanceof Object[]) {
            Object[] snd = (Object[])obj1;
            int length = snd.length;
            Object[] fst = (Object[])obj2;
            if (length != fst.length) {
                return false;
            }
            for (int i = 0; i < snd.length; i++) {
                if (!deepEqualsLegacy(snd[i], fst[i])) {
                    return false;
                }
            }
            return true;
        }
        if (obj1 instanceof List && obj2 instanceof List) {
            List snd = (List<?>)obj1;
            int length = snd.size();
            List fst = (List<?>)obj2;
            if (length != fst.size()) {
                return false;
            }
            Iterator sndIter = snd.iterator();
            Iterator fstIter = fst.iterator();
            while (sndIter.hasNext() && fstIter.hasNext()) {
                if (!deepEqualsLegacy(sndIter.next(), fstIter.next())) {
                    return false;
                }
            }
            return true;
        }
        if (obj1 instanceof Map && obj2 instanceof Map) {
            Map fst = (Map<?, ?>)obj1;
            int length = fst.size();
            Map snd = (Map<?, ?>)obj2;
            if (length != snd.size()) {
                return false;
            }
            for (Map.Entry<?, ?> fstEntry : ((Set<Map.Entry<?, ?>>)fst.entrySet())) {
                Object key = fstEntry.getKey();
                boolean valuesEqual = false;
                for (Map.Entry<?, ?> sndEntry : ((Set<Map.Entry<?, ?>>)snd.entrySet())) {
                    if (deepEqualsLegacy(key, sndEntry.getKey())) {
                        if (deepEqualsLegacy(fstEntry.getValue(), sndEntry.getValue())) {
                            valuesEqual = true;
                            break;
                        } else {
                            return false;
                        }
                    }
                }
                if (!valuesEqual) {
                    return false;
                }
            }
            return true;
        }
        if (obj1 instanceof Double && obj2 instanceof Double) {
            double fst = ((Number)obj1).doubleValue();
            double snd = ((Number)obj2).doubleValue();
            return equalsIgnoringSignedZeroLegacy(fst, snd);
        }
        if (obj1 instanceof Float && obj2 instanceof Float) {
            float fst = ((Number)obj1).floatValue();
            float snd = ((Number)obj2).floatValue();
            return floatEqualsIgnoringSignedZeroLegacy(fst, snd);
        }
        return obj1.equals(obj2);
    }

    /**
     * Computes a hash that agrees with deepEquals. It folds array and list elements as 31 * h +
     * element, sums map entries so their order does not matter, and maps -0.0 to 0.0 before taking
     * bits. An empty array or list hashes to 1, an empty map to 0, and null to 0.
     */
    public static int deepHashCode(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof byte[]) {
            return Arrays.hashCode((byte[])obj);
        }
        if (obj instanceof int[]) {
            return Arrays.hashCode((int[])obj);
        }
        if (obj instanceof long[]) {
            return Arrays.hashCode((long[])obj);
        }
        if (obj instanceof double[]) {
            int headValue = 1;
            double[] arr = (double[])obj;
            for (int i = 0, len = arr.length; i < len; i++) {
                double item = arr[i];
                // -0.0 == 0.0 is true, so this assignment replaces negative zero with positive
                // zero. doubleToLongBits also maps every NaN to one canonical pattern, so values
                // that deepEquals treats as equal hash alike.
                if (item == 0.0d) {
                    item = 0.0d;
                }
                long itemBits = Double.doubleToLongBits(item);
                // The same fold that Arrays.hashCode(double[]) uses, differing only in the zero
                // normalization above.
                headValue = (31 * headValue) + ((int) (itemBits ^ (itemBits >>> 32)));
            }
            return headValue;
        }
        if (obj instanceof float[]) {
            int headValue = 1;
            float[] arr = (float[])obj;
            for (int i = 0, len = arr.length; i < len; i++) {
                float item = arr[i];
                if (item == 0.0f) {
                    item = 0.0f;
                }
                int itemBits = Float.floatToIntBits(item);
                headValue = (31 * headValue) + itemBits;
            }
            return headValue;
        }
        if (obj instanceof Object[]) {
            int headValue = 1;
            Object[] arr = (Object[])obj;
            for (int i = 0, len = arr.length; i < len; i++) {
                headValue = (31 * headValue) + deepHashCode(arr[i]);
            }
            return headValue;
        }
        // Lists use the same seed and multiplier as Object[], so a list and an array with equal
        // elements get equal hashes even though deepEquals treats them as unequal.
        if (obj instanceof List) {
            int headValue = 1;
            List arr = (List<?>)obj;
            for (Object item : arr) {
                headValue = (31 * headValue) + deepHashCode(item);
            }
            return headValue;
        }
        if (obj instanceof Map) {
            int result = 0;
            Map map = (Map<?, ?>)obj;
            for (Map.Entry<?, ?> entry : ((Set<Map.Entry<?, ?>>)map.entrySet())) {
                // Adding the per-entry values makes the result independent of iteration order,
                // matching deepEquals, which also ignores the order of map entries.
                result += (31 * deepHashCode(entry.getKey())) ^ deepHashCode(entry.getValue());
            }
            return result;
        }
        if (obj instanceof Double) {
            double number = ((Number)obj).doubleValue();
            if (number == 0.0d) {
                number = 0.0d;
            }
            long itemBits = Double.doubleToLongBits(number);
            return (int) (itemBits ^ (itemBits >>> 32));
        }
        if (obj instanceof Float) {
            float number = ((Number)obj).floatValue();
            if (number == 0.0f) {
                number = 0.0f;
            }
            return Float.floatToIntBits(number);
        }
        return obj.hashCode();
    }

    /**
     * Mirrors deepHashCode branch for branch, recursing into itself, and returns the same hash for
     * the same input.
     */
    public static int deepHashCodeLegacy(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof byte[]) {
            return Arrays.hashCode((byte[])obj);
        }
        if (obj instanceof int[]) {
            return Arrays.hashCode((int[])obj);
        }
        if (obj instanceof long[]) {
            return Arrays.hashCode((long[])obj);
        }
        if (obj instanceof double[]) {
            int headValue = 1;
            double[] arr = (double[])obj;
            for (int i = 0, len = arr.length; i < len; i++) {
                double item = arr[i];
                if (item == 0.0d) {
                    item = 0.0d;
                }
                long itemBits = Double.doubleToLongBits(item);
                headValue = (31 * headValue) + ((int) (itemBits ^ (itemBits >>> 32)));
            }
            return headValue;
        }
        if (obj instanceof float[]) {
            int headValue = 1;
            float[] arr = (float[])obj;
            for (int i = 0, len = arr.length; i < len; i++) {
                float item = arr[i];
                if (item == 0.0f) {
                    item = 0.0f;
                }
                int itemBits = Float.floatToIntBits(item);
                headValue = (31 * headValue) + itemBits;
            }
            return headValue;
        }
        if (obj instanceof Object[]) {
            int headValue = 1;
            Object[] arr = (Object[])obj;
            for (int i = 0, len = arr.length; i < len; i++) {
                headValue = (31 * headValue) + deepHashCodeLegacy(arr[i]);
            }
            return headValue;
        }
        if (obj instanceof List) {
            int headValue = 1;
            List arr = (List<?>)obj;
            for (Object item : arr) {
                headValue = (31 * headValue) + deepHashCodeLegacy(item);
            }
            return headValue;
        }
        if (obj instanceof Map) {
            int result = 0;
            Map map = (Map<?, ?>)obj;
            for (Map.Entry<?, ?> entry : ((Set<Map.Entry<?, ?>>)map.entrySet())) {
                result += (31 * deepHashCodeLegacy(entry.getKey())) ^ deepHashCodeLegacy(entry.getValue());
            }
            return result;
        }
        if (obj instanceof Double) {
            double number = ((Number)obj).doubleValue();
            if (number == 0.0d) {
                number = 0.0d;
            }
            long itemBits = Double.doubleToLongBits(number);
            return (int) (itemBits ^ (itemBits >>> 32));
        }
        if (obj instanceof Float) {
            float number = ((Number)obj).floatValue();
            if (number == 0.0f) {
                number = 0.0f;
            }
            return Float.floatToIntBits(number);
        }
        return obj.hashCode();
    }

    public static boolean equalsIgnoringSignedZero(double fst, double snd) {
        // The ternaries leave every non-zero value unchanged and turn both zeros into 0.0. The NaN
        // clause adds what == alone cannot give: (NaN, NaN) is true, (-0.0, 0.0) is true, and
        // (1.0, 2.0) is false.
        return (fst == 0.0 ? 0.0 : fst) == (snd != 0.0 ? snd : 0.0) || (Double.isNaN(fst) && Double.isNaN(snd));
    }

    public static boolean equalsIgnoringSignedZeroLegacy(double fst, double snd) {
        // Same body as equalsIgnoringSignedZero, so the two give identical results.
        return (fst == 0.0 ? 0.0 : fst) == (snd != 0.0 ? snd : 0.0) || (Double.isNaN(fst) && Double.isNaN(snd));
    }

    /**
     * The identity check covers the case where both are null; when only obj1 is null the result is
     * false, and otherwise the result is obj1's own equals.
     */
    public static boolean equalsNullSafe(Object obj1, Object obj2) {
        if (obj1 == obj2) {
            return true;
        }
        return obj1 != null && obj1.equals(obj2);
    }

    // 2: a decoder covers the default performance point, 1: the first decoder with points covers none, 0: otherwise.
    public static int queryVideoPerformance(boolean secure) {
        try {
            // A Format is built only so that the normalized H.264 MIME type can be read back from
            // it, and so that it can be passed to getAlternativeCodecMimeType.
            Format.Builder builder = new Format.Builder();
            builder.setSampleMimeType(MimeTypes.normalizeMimeType("video/avc"));
            Format videoFormat = builder.build();
            String mediaCodecMimeType = videoFormat.sampleMimeType;
            if (mediaCodecMimeType != null) {
                // The secure flag is passed through unchanged and tunneling decoders are not
                // requested; the alternative list stays empty when no alternative MIME type
                // exists.
                List mainDecoders = MediaCodecUtil.getDecoderInfos(mediaCodecMimeType, secure, false);
                String alternateMimeType = MediaCodecUtil.getAlternativeCodecMimeType(videoFormat);
                List alternativeDecoders = alternateMimeType == null ? ImmutableList.of() : MediaCodecUtil.getDecoderInfos(alternateMimeType, secure, false);
                ImmutableList.Builder listBuilder = ImmutableList.builder();
                listBuilder.addAll(mainDecoders);
                listBuilder.addAll(alternativeDecoders);
                ImmutableList decoderInfos = listBuilder.build();
                // Decoders are checked in order, main list first. Decoders without capabilities,
                // without video capabilities or without performance points are skipped, and the
                // first decoder that does list points decides the result, so later decoders are
                // never looked at.
                for (int i = 0; i < decoderInfos.size(); i++) {
                    androidx.media3.exoplayer.mediacodec.MediaCodecInfo decoderInfo = (androidx.media3.exoplayer.mediacodec.MediaCodecInfo) decoderInfos.get(i);
                    if (decoderInfo.capabilities != null) {
                        MediaCodecInfo.VideoCapabilities videoCap = decoderInfo.capabilities.getVideoCapabilities();
                        if (videoCap != null) {
                            List<MediaCodecInfo.VideoCapabilities.PerformancePoint> points = videoCap.getSupportedPerformancePoints();
                            if (points != null && !points.isEmpty()) {
                                // PerformanceUtil.prepare is called before every defaultPoint()
                                // lookup, and both run only once a decoder with points has been
                                // found.
                                PerformanceUtil.prepare();
                                MediaCodecInfo.VideoCapabilities.PerformancePoint defaultPerformancePoint = PerformanceUtil.defaultPoint();
                                for (int pp = 0; pp < points.size(); pp++) {
                                    if (points.get(pp).covers(defaultPerformancePoint)) {
                                        return 2;
                                    }
                                }
                                return 1;
                            }
                        }
                    }
                }
            }
        } catch (DecoderQueryException ignored) { }
        // Returned when the MIME type is null, when no decoder lists any performance points, or
        // when a DecoderQueryException is caught.
        return 0;
    }

    public static boolean floatEqualsIgnoringSignedZero(float fst, float snd) {
        // Float version of the signed-zero and NaN rule, used by the float[] and Float branches of
        // deepEquals.
        return (fst == 0.0F ? 0.0F : fst) == (snd != 0.0F ? snd : 0.0F) || (Float.isNaN(fst) && Float.isNaN(snd));
    }

    public static boolean floatEqualsIgnoringSignedZeroLegacy(float fst, float snd) {
        return (fst == 0.0F ? 0.0F : fst) == (snd != 0.0F ? snd : 0.0F) || (Float.isNaN(fst) && Float.isNaN(snd));
    }

    /**
     * Unwraps ContextWrapper layers through getBaseContext until it reaches an Activity. A null
     * context, or a context that is neither an Activity nor a wrapper, such as a plain application
     * context, returns null, and the recursion goes as deep as the wrappers are nested.
     */
    public static Activity findActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            ContextWrapper contextWrapper = (ContextWrapper) context;
            return findActivity(contextWrapper.getBaseContext());
        }
        return null;
    }

    public static DataSpec createRtpSource(int port) {
        return new DataSpec(
                Uri.parse("rtp://0.0.0.0:" + port),
                0L,
                C.LENGTH_UNSET,
                null);
    }

    /**
     * The alias is the package name, a dot, a fixed prefix and the suffix supplied by options.
     * load(null) must run before the AndroidKeyStore can be queried, and any failure returns
     * false, so an unavailable keystore looks the same as a missing alias.
     */
    public static boolean hasKeystoreAlias(Context context, StorageOptions options) {
        String expectedAlias = context.getPackageName() + "." + "FlutterSecureStoragePluginKeyOAEP" + options.aliasSuffix();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.containsAlias(expectedAlias);
        } catch (Exception e) {
            return false;
        }
    }

    public static HashMap inspectLegacyStorage(Context context, StorageOptions options) {
        String name = options.preferencesName();
        // Reported only for unreadable outcomes; the ok, unknown and discarded-marker results
        // always pass false.
        boolean willDiscard = options.resetOnError;
        LegacyStorage inspected = new LegacyStorage(context, name);
        // The discard marker is checked first. When it is present it is removed with apply(),
        // which is asynchronous, and reported once with its stored text as the reason, so the next
        // call no longer sees it.
        String discarded = inspected.read("FlutterSecureStorageLegacyDataDiscarded");
        if (discarded != null) {
            inspected.preferences.edit().remove("FlutterSecureStorageLegacyDataDiscarded").apply();
            return buildStatus("legacyDataDiscarded", discarded, 0, false,
                    "Unreadable data was deleted by an earlier storage access.");
        }
        // Counting reads the preferences file directly, while the algorithm markers further down
        // are read through LegacyStorage.
        SharedPreferences prefs = context.getSharedPreferences(options.preferencesName(), Context.MODE_PRIVATE);
        String keyPrefix = options.keyPrefix;
        int entries = 0;
        String sampleEncrypted = null;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            // A key counts if its value is a String and it contains keyPrefix anywhere, not only
            // at its start, unless it ends in "_BACKUP". The sample kept for trial decryption is
            // whichever such entry getAll() happens to iterate first.
            if (entry.getValue() instanceof String && key.contains(keyPrefix) && !key.endsWith("_BACKUP")) {
                entries++;
                if (sampleEncrypted == null) sampleEncrypted = (String) entry.getValue();
            }
        }
        if (entries == 0) {
            Map<String, ?> all = prefs.getAll();
            // With no prefixed entries, the store is checked for either of the two keyset keys
            // that an androidx security crypto encrypted preferences file writes.
            boolean looksLikeTinkStore = all.containsKey("__androidx_security_crypto_encrypted_prefs_key_keyset__")
                    || all.containsKey("__androidx_security_crypto_encrypted_prefs_value_keyset__");
            int tinkEntries = 0;
            if (looksLikeTinkStore) {
                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    String key = entry.getKey();
                    // Only string entries other than the keysets, the algorithm markers and the
                    // discard marker count as stored data.
                    if (entry.getValue() instanceof String
                            && !key.equals("__androidx_security_crypto_encrypted_prefs_key_keyset__")
                            && !key.equals("__androidx_security_crypto_encrypted_prefs_value_keyset__")
                            && !key.startsWith("FlutterSecureSAlgorithm")
                            && !key.equals("FlutterSecureStorageLegacyDataDiscarded")) {
                        tinkEntries++;
                    }
                }
            }
            if (tinkEntries > 0) {
                return buildStatus("legacyDataUnreadable", "legacyBackendPresent", tinkEntries,
                        false, "Data is in the EncryptedSharedPreferences (Tink) store, whose backend v11 removed. "
                                + "Upgrading to v10 before v11 would have migrated it.");
            }
            // Also reached when the keyset keys are present but no other string entries remain, so
            // an empty encrypted store reports "ok".
            return buildStatus("ok", "none", 0, false, "No stored data.");
        }
        String algKey = inspected.read("FlutterSecureSAlgorithmKey");
        String algStorage = inspected.read("FlutterSecureSAlgorithmStorage");
        // Data without both algorithm markers is reported as unreadable before any cipher name is
        // examined.
        if (algKey == null || algStorage == null) {
            return buildStatus("legacyDataUnreadable", "missingAlgorithmMarkers", entries,
                    willDiscard, "Data carries no algorithm markers, so it was written by v9 or earlier. "
                            + "Upgrading to v10 before v11 would have migrated it.");
        }

        // The deeper check runs only when the key marker is not "RSA_ECB_PKCS1Padding" and the
        // storage marker is not "AES_CBC_PKCS7Padding". If either marker matches its name, control
        // goes to the removedCipher result at the end.
        if (!"RSA_ECB_PKCS1Padding".equals(algKey) && !"AES_CBC_PKCS7Padding".equals(algStorage)) {
            CipherAlgorithm keyCipher;
            try {
                // Both names must parse, and an IllegalArgumentException from either one reports
                // removedCipher with both markers quoted; any other exception propagates to the
                // caller.
                keyCipher = CipherAlgorithm.fromName(algKey);
                Utils.parseStorageAlgorithm(algStorage);
            } catch (IllegalArgumentException unknown) {
                return buildStatus("legacyDataUnreadable", "removedCipher", entries,
                        willDiscard, "Data was encrypted with unrecognised algorithm markers " + algKey + "/" + algStorage +  ".");
            }

            // Data behind user authentication is never decrypted here; it reports "unknown" with
            // willDiscard forced to false.
            if (keyCipher == CipherAlgorithm.AES_GCM_NoPadding) {
                return buildStatus("unknown", "authenticationRequired", entries, false,
                        "Stored data is behind user authentication, so it was not read.");
            }

            SharedPreferences foreignPrefs = context.getSharedPreferences(options.keyPreferencesName(), Context.MODE_PRIVATE);
            // Trial decryption is attempted only when the keystore alias exists and the key
            // preferences hold a string under the fixed entry name.
            if (hasKeystoreAlias(context, options)
                    && foreignPrefs.getString("AESVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null) != null) {
                try {
                    LegacyDecryptor decryptor = new LegacyDecryptor(inspected, algKey, algStorage, options);
                    // sampleEncrypted is non-null at this point because entries is greater than
                    // zero. A successful decryption of that one sample is taken to mean the whole
                    // store is readable.
                    decryptor.createCipher(context, null).decrypt(Base64.decode(sampleEncrypted, Base64.DEFAULT));
                    return buildStatus("ok", "none", entries, false, "Stored data is readable.");
                } catch (Throwable t) {
                    // VirtualMachineError subclasses such as OutOfMemoryError are rethrown; every
                    // other throwable becomes decryptFailed, with its message, possibly "null",
                    // appended to the details.
                    if (t instanceof VirtualMachineError) {
                        throw (VirtualMachineError) t;
                    }
                    Log.w("UpgradeInspector", "Trial decryption of stored data failed", t);
                    return buildStatus("legacyDataUnreadable", "decryptFailed", entries, willDiscard,
                            "Stored data could not be decrypted: " + t.getMessage());
                }
            }

            String currentName = options.preferencesName();
            // Flips the namespace setting: namespaced options are checked without the namespace,
            // and options without one are checked with the current preferences name as the
            // namespace.
            StorageOptions otherNamespace = options.hasNamespace()
                    ? options.withoutNamespace() : options.withNamespace(currentName);
            SharedPreferences otherPrefs = context.getSharedPreferences(otherNamespace.keyPreferencesName(), Context.MODE_PRIVATE);
            if (hasKeystoreAlias(context, otherNamespace)
                    && otherPrefs.getString("AESVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null) != null) {
                return buildStatus("ok", "pendingNamespaceRecovery", entries, false,
                        "Key material is at the pre-namespace-switch location; the next initialize() call will relocate it automatically.");
            }

            // Reached when neither the current location nor the flipped namespace holds both the
            // keystore alias and the stored key entry.
            return buildStatus("legacyDataUnreadable", "missingKeyMaterial", entries, willDiscard,
                    "Stored data is orphaned: the key needed to decrypt it is gone.");
        }
        // Reached when at least one marker equals the name tested above.
        return buildStatus("legacyDataUnreadable", "removedCipher", entries, willDiscard,
                "Data was encrypted with " + algKey + "/" + algStorage  + ", removed in v11. "
                        + "Upgrading to v10 before v11 would have migrated it.");
    }

    /**
     * Reads the crash guard written by {@link #saveCrashInfo}, adding the last process exit info on API 30+.
     */
    public static HashMap getCrashGuardInfo(Context context) {
        HashMap info = new HashMap();
        SharedPreferences prefs =
                context.getSharedPreferences("alpa_crash_guard", Context.MODE_PRIVATE);
        // The default of 0 means no crash has been recorded, and only then are the thread and
        // trace keys left out, so the map may be empty.
        long at = prefs.getLong("at", 0);
        if (at > 0) {
            info.put("crashAt", at);
            info.put("thread", prefs.getString("thread", null));
            info.put("trace", prefs.getString("trace", null));
        }

        if (Build.VERSION.SDK_INT >= 30) {
            // Any failure while reading exit info is swallowed, so the crash fields found above
            // are still returned.
            try {
                putLastExitInfo(context, info);
            } catch (Throwable ignored) {
            }
        }
        return info;
    }

    /**
     * Parses strict "major.minor.patch" with an optional "-suffix"; null or blank input returns
     * null.
     */
    public static Version parseVersion(String version) {
        if (version == null || StringsKt.isBlank(version)) {
            return null;
        }
        // matches() requires the whole string to fit: "1.2.3-beta.1" gives (1, 2, 3, "beta.1"),
        // while "1.2", "v1.2.3" and "1.2.3 " all return null. The pattern is compiled again on
        // every call.
        Matcher parse = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(version);

        if (!parse.matches() || parse.group(1) == null || parse.group(2) == null || parse.group(3) == null) {
            return null;
        }
        // A digit run beyond the int range, such as "99999999999.0.0", makes parseInt throw
        // NumberFormatException to the caller.
        int major = Integer.parseInt(parse.group(1));
        int minor = Integer.parseInt(parse.group(2));
        int patch = Integer.parseInt(parse.group(3));
        // Without a suffix the pre-release part is an empty string, never null.
        String pre = (parse.group(4) != null) ? parse.group(4) : "";

        return new Version(major, minor, patch, Objects.requireNonNull(pre));
    }

    public SimpleDecoderOutputBuffer decode(DecoderInputBuffer request) {
        ByteBuffer dataArray = request.data;
        // The buffer must sit at position 0 and be backed by an array at offset 0, so that index 0
        // of the backing array is the first byte of data; otherwise checkArgument throws
        // IllegalArgumentException before the subclass is called.
        com.google.common.base.Preconditions.checkArgument(dataArray.position() == 0 && dataArray.hasArray() && dataArray.arrayOffset() == 0);
        return decodeBuffer(request, dataArray);
    }

    /**
     * Subclass hook with no caller in this class; implementations may throw
     * InvalidProtocolBufferException.
     */
    public abstract String parseBytes(byte[] arr, int size, int intValue) throws InvalidProtocolBufferException;

    /**
     * Subclass hook with no caller in this class.
     */
    public abstract int writeToBuffer(String fileName, byte[] fileContent, int codeRead, int intValue);

    /**
     * Called only from decode, after the buffer checks, with the same request and its data buffer.
     */
    public abstract SimpleDecoderOutputBuffer decodeBuffer(DecoderInputBuffer request, ByteBuffer data);

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable, checked or not, is
        // thrown unwrapped. The RuntimeException return type only lets callers write "throw
        // rethrow(t)" so the compiler sees that path end; the method never returns.
        throw (T) thrown;
    }
}
