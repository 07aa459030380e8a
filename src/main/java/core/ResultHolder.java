package core;

/** Boxes the outcome of a computation: a value, or an ErrorResult for a failure. */
public final class ResultHolder {
    public final Object value;

    public ResultHolder(Object value) {
        this.value = value;
    }

    /** The captured throwable when the outcome is a failure, otherwise null. */
    public static Throwable exceptionOrNull(Object outcome) {
        return outcome instanceof ErrorResult ? ((ErrorResult) outcome).exception : null;
    }
}
