package n4;

/** Receives the decoded answer to one message of a message channel. */
public interface c_2 {
    void L(Object reply);
}
