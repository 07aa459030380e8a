package database;

import java.util.HashSet;

import platform.DatabaseWorkerPool;

/**
 * Kind 0 runs operation on worker's thread, then the worker's idle task. Kind 1 (the idle task)
 * hands the worker back to pool, which gives it the next operation it may take.
 */
public final class WorkerTask implements Runnable {
    public final int kind;
    public final Worker worker;
    public final Operation operation;
    public final DatabaseWorkerPool pool;

    public WorkerTask(int kind, Worker worker, Operation operation) {
        this.kind = kind;
        this.worker = worker;
        this.operation = operation;
        this.pool = null;
    }

    public WorkerTask(DatabaseWorkerPool pool, Worker worker) {
        this.kind = 1;
        this.worker = worker;
        this.operation = null;
        this.pool = pool;
    }

    @Override
    public void run() {
        if (kind == 0) {
            operation.run();
            worker.onIdle.run();
            return;
        }
        synchronized (pool) {
            ((HashSet) pool.runningWorkers).remove(worker);
            ((HashSet) pool.idleWorkers).add(worker);
            pool.runNextOperation(worker);
        }
    }
}
