package messaging;

/** Receives the decoded answer to one message of a message channel. */
public interface MessageReply {
    void L(Object reply);
}
