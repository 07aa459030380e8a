package n4;

/** Handles a decoded message of a message channel and answers it through reply. */
public interface b_2 {
    void d(Object message, c_2 reply);
}
