/* Stand-in for the Flutter engine's Dart executor: the messenger between Java and the Dart side.
 * There is no Dart VM: Dart's messages come in through dispatch() (from a test or the script runner),
 * and every message Java sends to Dart is recorded in toDart and answered as Dart's handler would:
 * with the answer set for its channel and method (see answers), else an empty success envelope, as a
 * Dart handler that returns nothing does. */
package io.flutter.embedding.engine.dart;

import dart.EngineMessenger;
import dart.ReplyCallback;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messaging.Codecs;
import messaging.EventMessenger;
import messaging.MessageCodecs;

public final class DartExecutor implements EngineMessenger, EventMessenger {
    /** What Java sent to Dart, in order: {channel name, decoded message}. */
    public final List<Object[]> toDart = Collections.synchronizedList(new ArrayList<>());
    /**
     * Dart's answers by "channel method" (a message channel's key has no method: "channel null"): the
     * envelope [result] or [code, message, details], or null for not implemented.
     */
    public final Map<String, List> answers = Collections.synchronizedMap(new HashMap<>());
    private final HashMap<String, MessageHandler> handlers = new HashMap<>();

    @Override
    public void send(String channel, ByteBuffer message, ReplyCallback callback) {
        Object decoded = MessageCodecs.INSTANCE.decodeMessage(message);
        toDart.add(new Object[]{channel, decoded});
        if (callback != null) {
            String key = channel + " " + (decoded instanceof Map ? ((Map) decoded).get("method") : null);
            callback.reply(answers.containsKey(key) ? MessageCodecs.INSTANCE.encodeMessage(answers.get(key)) : Codecs.INSTANCE.encodeSuccess(null));
        }
    }

    @Override
    public synchronized void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Delivers a message from Dart; callback gets the encoded reply, or null when no handler is set. */
    public void dispatch(String channel, ByteBuffer message, ReplyCallback callback) {
        MessageHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            callback.reply(null);
            return;
        }
        handler.onMessage(message, callback);
    }
}
