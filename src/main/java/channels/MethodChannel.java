package channels;

import android.util.Log;

import calls.IncomingCall;

import java.nio.ByteBuffer;

import messaging.CallCodec;
import messaging.CallHandler;
import messaging.Codecs;
import messaging.MessageHandler;
import messaging.MessageReply;

import messenger.BinaryMessenger;
import messenger.MessageCodec;

import platform.ChannelResult;

/**
 * A named channel to Dart. Kind 10 is a method channel (codec: a CallCodec), kind 9 a message
 * channel (codec: a MessageCodec).
 */
public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;
    public final Object codec;
    public final int kind;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, Codecs.INSTANCE, null, 10);
    }

    /** taskQueue is accepted for the callers' shape; handlers always run on the messenger's thread. */
    public MethodChannel(BinaryMessenger messenger, String name, Object codec, Object taskQueue, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.kind = kind;
    }

    /** A handler that throws answers the call with error "error", as Flutter's channels do. */
    public void setMethodCallHandler(CallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            CallCodec callCodec = (CallCodec) codec;
            IncomingCall call = callCodec.decodeCall(message);
            call.channel = this;
            try {
                handler.onMethodCall(call, new ChannelResult(1, call, reply));
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                reply.reply(callCodec.encodeError("error", e.getMessage(), Log.getStackTraceString(e)));
            }
        });
    }

    /** A handler that throws is logged and answered with an empty (null) reply, as Flutter's message channels do. */
    public void setMessageHandler(MessageHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            MessageCodec messageCodec = (MessageCodec) codec;
            try {
                handler.onMessage(messageCodec.decodeMessage(message), answer -> reply.reply(messageCodec.encodeMessage(answer)));
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + name, "Failed to handle message", e);
                reply.reply(null);
            }
        });
    }

    /** Sends a message on a message channel; reply, when given, receives Dart's decoded answer. */
    public void send(Object message, MessageReply reply) {
        MessageCodec messageCodec = (MessageCodec) codec;
        messenger.send(name, messageCodec.encodeMessage(message), reply == null ? null : answer -> reply.L(messageCodec.decodeMessage(answer)));
    }

    /** Calls a method on the Dart side; callback, when given, receives its answer. */
    public void invokeMethod(String method, Object arguments, ChannelResult callback) {
        CallCodec callCodec = (CallCodec) codec;
        ByteBuffer message = callCodec.encodeCall(new IncomingCall(method, arguments));
        messenger.send(name, message, callback == null ? null : reply -> {
            if (reply == null) {
                callback.notImplemented();
            } else {
                callCodec.decodeEnvelope(reply, callback);
            }
        });
    }
}
