package messaging;

/** Handles a decoded message of a message channel and answers it through reply. */
public interface MessageHandler {
    void onMessage(Object message, MessageReply reply);
}
