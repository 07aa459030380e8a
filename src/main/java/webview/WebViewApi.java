package webview;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import messaging.MessageCodecs;

import messenger.MessageCodec;

/** The WebView glue's shared state: its registrar gives every channel the codec and the instances. */
public final class WebViewApi {
    public final Registrar registrar;

    public WebViewApi(Context context) {
        this.registrar = new Registrar(context);
    }

    /**
     * A failure as its reply: a w4.a_2 as [code, message, details], any other Throwable as simple
     * class name, toString() and its cause plus stack trace, as WebViewPigeonHandler.onMessage encodes it.
     */
    public static List wrapError(Throwable th) {
        if (th instanceof w4.a_2) {
            w4.a_2 pigeonError = (w4.a_2) th;
            return Arrays.asList(pigeonError.m, pigeonError.n, pigeonError.o);
        }
        return Arrays.asList(th.getClass().getSimpleName(), th.toString(),
                "Cause: " + th.getCause() + ", Stacktrace: " + Log.getStackTraceString(th));
    }

    /** Context for new WebViews, the instance manager, and the codec that reads identifiers through it. */
    public static final class Registrar {
        public final Context context;
        public final w4.c_2 instances = new w4.c_2();

        /**
         * The shared JSON codec, plus: an object {"instance": identifier} decodes to the instance held
         * under that identifier (null if none), at any depth of lists; an enum encodes as its name.
         */
        private final MessageCodec codec = new MessageCodecs() {
            @Override
            public Object decodeMessage(ByteBuffer message) {
                return resolve(super.decodeMessage(message));
            }

            @Override
            public ByteBuffer encodeMessage(Object message) {
                if (message instanceof List) {
                    ArrayList values = new ArrayList();
                    for (Object value : (List) message) {
                        values.add(value instanceof Enum ? ((Enum) value).name() : value);
                    }
                    message = values;
                }
                return super.encodeMessage(message);
            }
        };

        public Registrar(Context context) {
            this.context = context;
        }

        public MessageCodec getCodec() {
            return codec;
        }

        private Object resolve(Object value) {
            if (value instanceof Map && ((Map) value).size() == 1 && ((Map) value).get("instance") instanceof Number) {
                return instances.e(((Number) ((Map) value).get("instance")).longValue());
            }
            if (value instanceof List) {
                List list = (List) value;
                for (int i = 0; i < list.size(); i++) {
                    list.set(i, resolve(list.get(i)));
                }
            }
            return value;
        }
    }
}
