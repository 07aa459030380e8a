package database;

import android.os.Handler;
import android.os.HandlerThread;

/** A worker thread at a given priority and the handler that posts operations to it. */
public final class Worker {
    public HandlerThread thread;
    public Handler handler;
    public WorkerTask onIdle;

    public Worker(String name, int priority) {
        thread = new HandlerThread(name, priority);
    }

    /** Starts the thread; onIdle runs on it after each operation. */
    public void init(WorkerTask onIdle) {
        this.onIdle = onIdle;
        thread.start();
        handler = new Handler(thread.getLooper());
    }
}
