package database;

/** One unit of work for a worker pool; operations with the same non-null key run on one worker. */
public interface Operation extends Runnable {
    Object key();
}
