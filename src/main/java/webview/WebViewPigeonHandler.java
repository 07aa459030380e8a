/*
 * Implements seven callback interfaces in one class, and the final type set at construction picks
 * the branch each method takes. onMessage unpacks an argument list and performs one WebView-side
 * action, such as sending a Message, encoding a certificate, or answering a permission,
 * geolocation, custom-view or SSL callback. It then replies with a one-element result list or a
 * three-element error list. L builds a w4.a_2 from a reply list, or from channel-error text naming
 * one channel. onMethodCall serves player configuration, stats and subtitle requests through
 * static registries, and the other methods supply extractors, decoder lists, a factory and an ID3
 * predicate.
 */
package webview;

import messaging.CallHandler;
import messaging.MessageHandler;
import messaging.MessageReply;

import calls.IncomingCall;

import platform.ChannelResult;

import java.util.Arrays;

import android.content.Context;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.metadata.id3.Id3Decoder;
import androidx.media3.extractor.mp3.Mp3Extractor;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.wav.WavExtractor;

import app.player.PlaybackStatsListener;
import app.player.PlayerConfigurator;
import app.player.SubtitleBridge;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import w4.j0_2;

/**
 * Type values with their own branch are 0 and 1 in createExtractors, 8 in onMethodCall, 11 in
 * createFactory, 14, 15, 16, 18, 20, 21, 22 and 23 in onMessage, and 17, 19 and 25 to 28 in L; any
 * other value takes each method's default branch.
 */
public final class WebViewPigeonHandler implements ExtractorsFactory, Function, MediaCodecSelector, CallHandler, Id3Decoder.FramePredicate, MessageHandler, MessageReply {

    /**
     * Read by every switch on each call and never changed, so an instance always takes the same
     * branch of a given method.
     */
    public final int type;

    public WebViewPigeonHandler(int i) {
        this.type = i;
    }

    /**
     * Never returns normally; the message is the prefix followed by obj's string form, so prefix
     * "bad state: " with obj 7 gives "bad state: 7", and a null obj appends "null".
     */
    public static void throwIllegalState(Object obj, String prefix) {
        throw new IllegalStateException(new StringBuilder(prefix).append(obj).toString());
    }

    /**
     * Joins prefix, value and obj with no separators, so ("size ", 4, " too large") yields "size 4
     * too large"; the caller supplies any spacing.
     */
    public static void throwIllegalArgument(String prefix, int value, Object obj) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(value).append(obj).toString());
    }

    /**
     * Appends a closing parenthesis after value2, so ("range (", 10L, ", ", 20) yields "range (10,
     * 20)".
     */
    public static void throwIllegalArgumentParenthesized(String prefix, long value, Object obj, int value2) {
        String text = new StringBuilder(prefix).append(value).append(obj).append(value2).append(")").toString();
        throw new IllegalArgumentException(text);
    }

    /**
     * Each branch has the same shape and differs only in the channel name written into its
     * channel-error message.
     */
    @Override
    public void L(Object obj) {
        switch (type) {
            case 17:
                // A null reply is not a List, so it takes the channel-error branch; a list with
                // zero or one element builds nothing.
                if (obj instanceof List) {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        Object obj2 = list.get(0);
                        // getClass() here only throws NullPointerException on a null element, so
                        // the first two elements must be non-null Strings, while the third is cast
                        // without that check and may be null.
                        obj2.getClass();
                        String message = (String) obj2;
                        Object obj3 = list.get(1);
                        obj3.getClass();
                        String message2 = (String) obj3;
                        String details = (String) list.get(2);
                        new w4.a_2(message, message2, details);
                    }
                } else {
                    new w4.a_2("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.DownloadListener.onDownloadStart'.",
                            "");
                }
                return;
            case 19:
                if (obj instanceof List) {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        Object obj2 = list.get(0);
                        obj2.getClass();
                        String message = (String) obj2;
                        Object obj3 = list.get(1);
                        obj3.getClass();
                        String message2 = (String) obj3;
                        String details = (String) list.get(2);
                        new w4.a_2(message, message2, details);
                    }
                } else {
                    new w4.a_2("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage'.",
                            "");
                }
                return;
            case 25:
                if (obj instanceof List) {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        Object obj2 = list.get(0);
                        obj2.getClass();
                        String message = (String) obj2;
                        Object obj3 = list.get(1);
                        obj3.getClass();
                        String message2 = (String) obj3;
                        String details = (String) list.get(2);
                        new w4.a_2(message, message2, details);
                    }
                } else {
                    new w4.a_2("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onHideCustomView'.",
                            "");
                }
                return;
            case 26:
                if (obj instanceof List) {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        Object obj2 = list.get(0);
                        obj2.getClass();
                        String message = (String) obj2;
                        Object obj3 = list.get(1);
                        obj3.getClass();
                        String message2 = (String) obj3;
                        String details = (String) list.get(2);
                        new w4.a_2(message, message2, details);
                    }
                } else {
                    new w4.a_2("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onProgressChanged'.",
                            "");
                }
                return;
            case 27:
                if (obj instanceof List) {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        Object obj2 = list.get(0);
                        obj2.getClass();
                        String message = (String) obj2;
                        Object obj3 = list.get(1);
                        obj3.getClass();
                        String message2 = (String) obj3;
                        String details = (String) list.get(2);
                        new w4.a_2(message, message2, details);
                    }
                } else {
                    new w4.a_2("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onPermissionRequest'.",
                            "");
                }
                return;
            case 28:
                if (obj instanceof List) {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        Object obj2 = list.get(0);
                        obj2.getClass();
                        String message = (String) obj2;
                        Object obj3 = list.get(1);
                        obj3.getClass();
                        String message2 = (String) obj3;
                        String details = (String) list.get(2);
                        new w4.a_2(message, message2, details);
                    }
                } else {
                    new w4.a_2("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onShowCustomView'.",
                            "");
                }
                return;
            // Reached by every type other than 17, 19 and 25 to 28; its error names the
            // onConsoleMessage channel.
            default:
                if (obj instanceof List) {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        Object obj2 = list.get(0);
                        obj2.getClass();
                        String message = (String) obj2;
                        Object obj3 = list.get(1);
                        obj3.getClass();
                        String message2 = (String) obj3;
                        String details = (String) list.get(2);
                        new w4.a_2(message, message2, details);
                    }
                } else {
                    new w4.a_2("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onConsoleMessage'.",
                            "");
                }
                return;
        }
    }

    /**
     * The sort is applied only when MimeTypes.isVideo accepts the input and the result has two or
     * more entries; otherwise the list from MediaCodecUtil.getDecoderInfos is returned unchanged.
     */
    @Override
    public List getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
        // A DecoderQueryException from the codec query propagates unchanged, before the MIME type
        // is examined.
        List result = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        if (!MimeTypes.isVideo(mimeType) || result.size() < 2) {
            return result;
        }
        // Sorts a copy, so the list returned by MediaCodecUtil.getDecoderInfos is never reordered in place.
        ArrayList filtered = new ArrayList(result);
        // Sorts descending on softwareOnly, so software-only decoders move ahead of the others;
        // the sort is stable, so [hwA, swB, hwC] becomes [swB, hwA, hwC] with each group's order
        // kept.
        Collections.sort(filtered, (a, b) -> Boolean.compare(((MediaCodecInfo) b).softwareOnly, ((MediaCodecInfo) a).softwareOnly));
        return filtered;
    }

    /**
     * Type 11 yields an n3.a_2 and every other type a v3.c_2, both built from the same context and
     * provider; each call creates a new object.
     */
    public v3.a_2 createFactory(Context context, u3.h_2 provider) throws Exception {
        switch (type) {
            case 11:
                return new n3.a_2(context, provider);
            default:
                return new v3.c_2(context, provider);
        }
    }

    /**
     * Answers false for every frame, whatever its arguments.
     */
    @Override
    public boolean evaluate(int majorVersion, int id0, int id1, int id2, int id3) {
        return false;
    }

    /**
     * The argument must be a MediaPeriod or the cast throws ClassCastException; the result is the
     * track types of its track groups.
     */
    @Override
    public Object apply(Object obj) {
        return ((MediaPeriod) obj).getTrackGroups().getTrackTypes();
    }

    /**
     * Reads arguments from the list obj and runs one action chosen by type. Once the arguments
     * unpack, it passes one list to channelResult.L: a one-element list holding the result (null
     * for actions without one) or a three-element error list.
     */
    @Override
    public void onMessage(Object obj, MessageReply channelResult) {
        switch (type) {
            case 14: {
                // These null checks and casts sit outside the try, so a null or wrongly typed
                // argument throws out of onMessage and no reply is sent.
                obj.getClass();
                Object obj2 = ((List) obj).get(0);
                obj2.getClass();
                Message message = (Message) obj2;
                List list;
                try {
                    // Dispatches the Message to its target Handler; success replies with [null].
                    message.sendToTarget();
                    list = Collections.singletonList(null);
                } catch (Throwable th) {
                    // A w4.a_2 is copied as [m, n, o]; any other Throwable becomes [simple class
                    // name, toString(), cause and stack trace], so every failure reply has three
                    // elements.
                    if (th instanceof w4.a_2) {
                        Object[] fields = new Object[3];
                        w4.a_2 pigeonError = (w4.a_2) th;
                        String errorMessage = pigeonError.n;
                        Object errorDetails = pigeonError.o;
                        fields[0] = pigeonError.m;
                        fields[1] = errorMessage;
                        fields[2] = errorDetails;
                        list = Arrays.asList(fields);
                    } else {
                        list = Arrays.asList(new String[]{th.getClass().getSimpleName(), th.toString(),
                                "Cause: " + th.getCause() + ", Stacktrace: " + Log.getStackTraceString(th)});
                    }
                }
                // Called after the success or error list is settled, so one reply goes out for
                // each message handled here.
                channelResult.L(list);
                return;
            }
            // One of only two cases, with 22, whose success reply carries a value instead of null.
            case 15: {
                obj.getClass();
                Object obj2 = ((List) obj).get(0);
                obj2.getClass();
                Certificate certificate = (Certificate) obj2;
                List list;
                try {
                    byte[] encoded;
                    try {
                        encoded = certificate.getEncoded();
                    } catch (CertificateEncodingException e2) {
                        // The checked encoding failure is wrapped so the outer catch handles it
                        // like any other Throwable: the reply becomes ["RuntimeException", its
                        // toString(), a detail string whose cause is the
                        // CertificateEncodingException].
                        throw new RuntimeException(e2);
                    }
                    // Replies with the certificate's encoded bytes as the single result element.
                    list = Collections.singletonList(encoded);
                } catch (Throwable th) {
                    if (th instanceof w4.a_2) {
                        Object[] fields = new Object[3];
                        w4.a_2 pigeonError = (w4.a_2) th;
                        String errorMessage = pigeonError.n;
                        Object errorDetails = pigeonError.o;
                        fields[0] = pigeonError.m;
                        fields[1] = errorMessage;
                        fields[2] = errorDetails;
                        list = Arrays.asList(fields);
                    } else {
                        list = Arrays.asList(new String[]{th.getClass().getSimpleName(), th.toString(),
                                "Cause: " + th.getCause() + ", Stacktrace: " + Log.getStackTraceString(th)});
                    }
                }
                channelResult.L(list);
                return;
            }
            case 16: {
                obj.getClass();
                Object obj2 = ((List) obj).get(0);
                obj2.getClass();
                WebChromeClient.CustomViewCallback customViewCallback = (WebChromeClient.CustomViewCallback) obj2;
                List list;
                try {
                    // Tells WebView the custom view was dismissed; the reply is [null].
                    customViewCallback.onCustomViewHidden();
                    list = Collections.singletonList(null);
                } catch (Throwable th) {
                    if (th instanceof w4.a_2) {
                        Object[] fields = new Object[3];
                        w4.a_2 pigeonError = (w4.a_2) th;
                        String errorMessage = pigeonError.n;
                        Object errorDetails = pigeonError.o;
                        fields[0] = pigeonError.m;
                        fields[1] = errorMessage;
                        fields[2] = errorDetails;
                        list = Arrays.asList(fields);
                    } else {
                        list = Arrays.asList(new String[]{th.getClass().getSimpleName(), th.toString(),
                                "Cause: " + th.getCause() + ", Stacktrace: " + Log.getStackTraceString(th)});
                    }
                }
                channelResult.L(list);
                return;
            }
            case 18: {
                // Expects four non-null elements in order: the geolocation callback, the origin
                // String, the allow flag and the retain flag; any later elements are ignored.
                obj.getClass();
                List list = (List) obj;
                Object obj2 = list.get(0);
                obj2.getClass();
                GeolocationPermissions.Callback callback = (GeolocationPermissions.Callback) obj2;
                Object obj3 = list.get(1);
                obj3.getClass();
                String origin = (String) obj3;
                Object obj4 = list.get(2);
                obj4.getClass();
                boolean allow = ((Boolean) obj4).booleanValue();
                Object obj5 = list.get(3);
                obj5.getClass();
                boolean retain = ((Boolean) obj5).booleanValue();
                List list1;
                try {
                    // Answers the pending geolocation prompt for origin, and retain asks WebView
                    // to keep the decision beyond the current page.
                    callback.invoke(origin, allow, retain);
                    list1 = Collections.singletonList(null);
                } catch (Throwable th) {
                    if (th instanceof w4.a_2) {
                        Object[] fields = new Object[3];
                        w4.a_2 pigeonError = (w4.a_2) th;
                        String errorMessage = pigeonError.n;
                        Object errorDetails = pigeonError.o;
                        fields[0] = pigeonError.m;
                        fields[1] = errorMessage;
                        fields[2] = errorDetails;
                        list1 = Arrays.asList(fields);
                    } else {
                        list1 = Arrays.asList(new String[]{th.getClass().getSimpleName(), th.toString(),
                                "Cause: " + th.getCause() + ", Stacktrace: " + Log.getStackTraceString(th)});
                    }
                }
                channelResult.L(list1);
                return;
            }
            case 20: {
                obj.getClass();
                List list = (List) obj;
                Object obj2 = list.get(0);
                obj2.getClass();
                PermissionRequest permissionRequest = (PermissionRequest) obj2;
                Object obj3 = list.get(1);
                obj3.getClass();
                // Element 1 must be a non-null List of permission resource names.
                List resources = (List) obj3;
                List list2;
                try {
                    // toArray runs inside the try, so a non-String resource raises
                    // ArrayStoreException, which comes back as an error list; an empty list passes
                    // an empty array to grant.
                    permissionRequest.grant((String[]) resources.toArray(new String[0]));
                    list2 = Collections.singletonList(null);
                } catch (Throwable th) {
                    if (th instanceof w4.a_2) {
                        Object[] fields = new Object[3];
                        w4.a_2 pigeonError = (w4.a_2) th;
                        String errorMessage = pigeonError.n;
                        Object errorDetails = pigeonError.o;
                        fields[0] = pigeonError.m;
                        fields[1] = errorMessage;
                        fields[2] = errorDetails;
                        list2 = Arrays.asList(fields);
                    } else {
                        list2 = Arrays.asList(new String[]{th.getClass().getSimpleName(), th.toString(),
                                "Cause: " + th.getCause() + ", Stacktrace: " + Log.getStackTraceString(th)});
                    }
                }
                channelResult.L(list2);
                return;
            }
            case 21: {
                obj.getClass();
                Object obj2 = ((List) obj).get(0);
                obj2.getClass();
                PermissionRequest permissionRequest = (PermissionRequest) obj2;
                List list;
                try {
                    // Denies the whole permission request; the reply is [null].
                    permissionRequest.deny();
                    list = Collections.singletonList(null);
                } catch (Throwable th) {
                    if (th instanceof w4.a_2) {
                        Object[] fields = new Object[3];
                        w4.a_2 pigeonError = (w4.a_2) th;
                        String errorMessage = pigeonError.n;
                        Object errorDetails = pigeonError.o;
                        fields[0] = pigeonError.m;
                        fields[1] = errorMessage;
                        fields[2] = errorDetails;
                        list = Arrays.asList(fields);
                    } else {
                        list = Arrays.asList(new String[]{th.getClass().getSimpleName(), th.toString(),
                                "Cause: " + th.getCause() + ", Stacktrace: " + Log.getStackTraceString(th)});
                    }
                }
                channelResult.L(list);
                return;
            }
            case 22: {
                obj.getClass();
                Object obj2 = ((List) obj).get(0);
                obj2.getClass();
                // getPrimaryError reports the most severe error in the SslError's set, so only
                // that one code is mapped.
                SslError error = (SslError) obj2;
                List list;
                try {
                    // Maps the primary SSL error code to a j0_2 constant; every branch replaces
                    // the null start value, so the reply never holds null.
                    j0_2 enumError = null;
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_NOTYETVALID: {
                            enumError = j0_2.NOT_YET_VALID;
                            break;
                        }
                        case SslError.SSL_EXPIRED: {
                            enumError = j0_2.EXPIRED;
                            break;
                        }
                        case SslError.SSL_IDMISMATCH: {
                            enumError = j0_2.ID_MISMATCH;
                            break;
                        }
                        case SslError.SSL_UNTRUSTED: {
                            enumError = j0_2.UNTRUSTED;
                            break;
                        }
                        case SslError.SSL_DATE_INVALID: {
                            enumError = j0_2.DATE_INVALID;
                            break;
                        }
                        case SslError.SSL_INVALID: {
                            enumError = j0_2.INVALID;
                            break;
                        }
                        // Any code other than the six listed maps to UNKNOWN.
                        default: {
                            enumError = j0_2.UNKNOWN;
                            break;
                        }
                    }
                    list = Collections.singletonList(enumError);
                } catch (Throwable th) {
                    if (th instanceof w4.a_2) {
                        Object[] fields = new Object[3];
                        w4.a_2 pigeonError = (w4.a_2) th;
                        String errorMessage = pigeonError.n;
                        Object errorDetails = pigeonError.o;
                        fields[0] = pigeonError.m;
                        fields[1] = errorMessage;
                        fields[2] = errorDetails;
                        list = Arrays.asList(fields);
                    } else {
                        list = Arrays.asList(new String[]{th.getClass().getSimpleName(), th.toString(),
                                "Cause: " + th.getCause() + ", Stacktrace: " + Log.getStackTraceString(th)});
                    }
                }
                channelResult.L(list);
                return;
            }
            case 23: {
                obj.getClass();
                Object obj2 = ((List) obj).get(0);
                obj2.getClass();
                SslErrorHandler sslErrorHandler = (SslErrorHandler) obj2;
                List list;
                try {
                    // Cancels the request that hit the SSL error; the reply is [null].
                    sslErrorHandler.cancel();
                    list = Collections.singletonList(null);
                } catch (Throwable th) {
                    if (th instanceof w4.a_2) {
                        Object[] fields = new Object[3];
                        w4.a_2 pigeonError = (w4.a_2) th;
                        String errorMessage = pigeonError.n;
                        Object errorDetails = pigeonError.o;
                        fields[0] = pigeonError.m;
                        fields[1] = errorMessage;
                        fields[2] = errorDetails;
                        list = Arrays.asList(fields);
                    } else {
                        list = Arrays.asList(new String[]{th.getClass().getSimpleName(), th.toString(),
                                "Cause: " + th.getCause() + ", Stacktrace: " + Log.getStackTraceString(th)});
                    }
                }
                channelResult.L(list);
                return;
            }
            // Reached by every type without its own branch; proceed() continues past the SSL
            // error.
            default: {
                obj.getClass();
                Object obj2 = ((List) obj).get(0);
                obj2.getClass();
                SslErrorHandler sslErrorHandler = (SslErrorHandler) obj2;
                List list;
                try {
                    sslErrorHandler.proceed();
                    list = Collections.singletonList(null);
                } catch (Throwable th) {
                    if (th instanceof w4.a_2) {
                        Object[] fields = new Object[3];
                        w4.a_2 pigeonError = (w4.a_2) th;
                        String errorMessage = pigeonError.n;
                        Object errorDetails = pigeonError.o;
                        fields[0] = pigeonError.m;
                        fields[1] = errorMessage;
                        fields[2] = errorDetails;
                        list = Arrays.asList(fields);
                    } else {
                        list = Arrays.asList(new String[]{th.getClass().getSimpleName(), th.toString(),
                                "Cause: " + th.getCause() + ", Stacktrace: " + Log.getStackTraceString(th)});
                    }
                }
                channelResult.L(list);
                return;
            }
        }
    }

    public WebViewPigeonHandler(int i, Object obj) {
        this.type = i;
    }

    /**
     * Each call returns a new array holding a new extractor. Type 0 and type 1 get dedicated
     * extractors, and every other type gets an Mp3Extractor.
     */
    @Override
    public Extractor[] createExtractors() {
        switch (type) {
            case 0:
                return new Extractor[]{new WavExtractor()};
            case 1: {
                // A fresh TimestampAdjuster with a first-sample timestamp of 0 per call keeps
                // extractors from sharing timestamp state. The rest of the setup is single-PMT
                // mode, raw subtitle output with SubtitleParser.Factory.UNSUPPORTED, a payload
                // reader factory with no flags and no closed-caption formats, and the default
                // timestamp search window.
                return new Extractor[]{new TsExtractor(
                        TsExtractor.MODE_SINGLE_PMT,
                        TsExtractor.FLAG_EMIT_RAW_SUBTITLE_DATA,
                        SubtitleParser.Factory.UNSUPPORTED,
                        new TimestampAdjuster(0L),
                        new DefaultTsPayloadReaderFactory(0, ImmutableList.of()),
                        TsExtractor.DEFAULT_TIMESTAMP_SEARCH_BYTES)};
            }
            default:
                return new Extractor[]{new Mp3Extractor()};
        }
    }

    /**
     * Type 8 handles "configure" and "stats" through PlayerConfigurator; every other type handles
     * "tracks" and "select" through SubtitleBridge.
     */
    @Override
    public void onMethodCall(IncomingCall call, ChannelResult channelResult) {
        // The local copy shadows the field; stats stays null unless a tracker supplies a map.
        int type = this.type;
        HashMap stats = null;
        switch (type) {
            case 8: {
                String method = call.method;
                // Any method other than "configure" and "stats" gets notImplemented.
                if (!method.equals("configure")) {
                    if (!method.equals("stats")) {
                        channelResult.notImplemented();
                    } else {
                        Number rendererIndex = (Number) call.argument("id");
                        PlaybackStatsListener bridge;
                        if (rendererIndex == null) {
                            bridge = null;
                        } else {
                            // Keyed by the id's long value, so an Integer 3 and a Long 3 from the
                            // channel find the same tracker.
                            bridge = (PlaybackStatsListener) PlayerConfigurator.trackers.get(rendererIndex.longValue());
                        }
                        if (bridge != null) {
                            try {
                                stats = bridge.getStats();
                            } catch (RuntimeException e) {
                                Log.w("AlpaExo", "stats", e);
                            }
                        }
                        // Replies with the tracker's map, or null when the id is missing or
                        // unknown or getStats threw.
                        channelResult.success(stats);
                    }
                } else {
                    Boolean enabled = Boolean.TRUE;
                    // Only a Boolean true enables a flag; an absent key, null or any other value
                    // sets it to false, so every configure call rewrites both flags.
                    PlayerConfigurator.software = enabled.equals(call.argument("softwareVideo"));
                    PlayerConfigurator.lowRam = enabled.equals(call.argument("lowRam"));
                    Number maxHeight = (Number) call.argument("maxHeight");
                    Number maxFps = (Number) call.argument("maxFps");
                    // Absent values become 0, and intValue truncates, so a maxFps of 29.97 becomes
                    // 29.
                    PlayerConfigurator.maxHeight = maxHeight == null ? 0 : maxHeight.intValue();
                    PlayerConfigurator.maxFps = maxFps != null ? maxFps.intValue() : 0;
                    // Configuration takes effect through the static PlayerConfigurator fields, so it
                    // applies to every later reader of them.
                    channelResult.success(null);
                }
                return;
            }
            default: {
                // Same id rule as stats, but looked up in SubtitleBridge.players.
                Number rendererIndex = (Number) call.argument("id");
                ExoPlayer player;
                if (rendererIndex == null) {
                    player = null;
                } else {
                    player = (ExoPlayer) SubtitleBridge.players.get(rendererIndex.longValue());
                }
                // Without a player the reply is success(null) for any method, so an unknown method
                // gets notImplemented only when the player exists.
                if (player == null) {
                    channelResult.success(null);
                } else {
                    try {
                        String method = call.method;
                        // hash codes of "select" and "tracks"
                        int hashCode = method.hashCode();
                        // Switching on hashCode compares one int first; equals then confirms the
                        // text, since different strings can share a hash.
                        if (hashCode != -906021636) {
                            if (hashCode == -865716088 && method.equals("tracks")) {
                                channelResult.success(SubtitleBridge.getSubtitleTracks(player));
                                return;
                            }
                        } else if (method.equals("select")) {
                            // The "track" value is cast without a null check, so an absent key
                            // passes null to selectSubtitleTrack.
                            SubtitleBridge.selectSubtitleTrack(player, (String) call.argument("track"));
                            channelResult.success(null);
                            return;
                        }
                        // Reached for any other method, and for a string whose hash matches but
                        // whose text differs.
                        channelResult.notImplemented();
                    } catch (RuntimeException e) {
                        // A RuntimeException thrown inside the try becomes error code "exo_text",
                        // with the exception's simple class name as message and no details.
                        channelResult.error("exo_text", e.getClass().getSimpleName(), null);
                    }
                }
                return;
            }
        }
    }
}
