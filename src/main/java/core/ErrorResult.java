package core;

/** A captured failure, stored where a computation's value would otherwise be. */
public final class ErrorResult {
    public final Throwable exception;

    public ErrorResult(Throwable exception) {
        this.exception = exception;
    }
}
