package functions;

/** A function of no arguments, run on an executor or a handler. */
public interface ExecutorTask {
    Object g();
}
