package webview;

/** Argument checks whose failure carries the caller's message. */
public final class Preconditions {
    private Preconditions() {
    }

    /** Always throws IllegalArgumentException with the message. */
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
