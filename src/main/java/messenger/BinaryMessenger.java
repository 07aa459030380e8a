package messenger;

import dart.ReplyCallback;

import java.nio.ByteBuffer;

/** Carries encoded messages between Java and Dart, by channel name. */
public interface BinaryMessenger {
    /** Sends a message to Dart; callback, when given, receives Dart's encoded reply (null: no handler). */
    void send(String channel, ByteBuffer message, ReplyCallback callback);

    /** Sets, or with null removes, the handler for messages Dart sends on the channel. */
    void setMessageHandler(String channel, MessageHandler handler);

    interface MessageHandler {
        void onMessage(ByteBuffer message, ReplyCallback reply);
    }
}
