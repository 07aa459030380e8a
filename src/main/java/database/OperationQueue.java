package database;

/** Runs queued operations on worker threads. */
public interface OperationQueue {
    void start();

    void addOperation(Operation operation);

    void close();
}
