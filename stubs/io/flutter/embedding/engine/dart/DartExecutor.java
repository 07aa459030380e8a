/* Stand-in for the Flutter engine's Dart executor: the messenger between Java and the Dart side.
 * There is no Dart VM: Dart's messages come in through dispatch() (from a test or the script runner),
 * and every message Java sends to Dart is recorded in toDart and answered with an empty success
 * envelope, as a Dart handler that returns nothing does. */
package io.flutter.embedding.engine.dart;

import dart.EngineMessenger;
import dart.ReplyCallback;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import messaging.Codecs;
import messaging.EventMessenger;
import messaging.MessageCodecs;

public final class DartExecutor implements EngineMessenger, EventMessenger {
    /** What Java sent to Dart, in order: {channel name, decoded message}. */
    public final List<Object[]> toDart = Collections.synchronizedList(new ArrayList<>());
    private final HashMap<String, MessageHandler> handlers = new HashMap<>();

    @Override
    public void send(String channel, ByteBuffer message, ReplyCallback callback) {
        toDart.add(new Object[]{channel, MessageCodecs.INSTANCE.decodeMessage(message)});
        if (callback != null) {
            callback.reply(Codecs.INSTANCE.encodeSuccess(null));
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
