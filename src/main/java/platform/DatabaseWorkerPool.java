package platform;

import android.os.HandlerThread;

import database.Operation;
import database.OperationQueue;
import database.Worker;
import database.WorkerTask;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Hands queued operations to a fixed set of worker threads. While a key is bound to a worker,
 * operations with that key go only to that worker.
 */
public final class DatabaseWorkerPool implements OperationQueue {
  public final int workerCount;
  public final Serializable pendingOperations;
  public final Serializable idleWorkers;
  public final Serializable runningWorkers;
  public final Serializable workersByKey;
  public final Object name;

  public DatabaseWorkerPool(int workerCount, int threadPriority) {
    pendingOperations = new LinkedList();
    idleWorkers = new HashSet();
    runningWorkers = new HashSet();
    workersByKey = new HashMap();
    name = "Sqflite";
    this.workerCount = workerCount;
    this.threadPriority = threadPriority;
  }

  public final int threadPriority;

  @Override
  public synchronized void close() {

    for (Object item : (HashSet) idleWorkers) {
      Worker worker = (Worker) item;
      synchronized (worker) {
        HandlerThread thread = worker.thread;
        if (thread != null) {
          thread.quit();
          worker.thread = null;
          worker.handler = null;
        }
      }
    }
    for (Object item : (HashSet) runningWorkers) {
      Worker worker = (Worker) item;
      synchronized (worker) {
        HandlerThread thread = worker.thread;
        if (thread != null) {
          thread.quit();
          worker.thread = null;
          worker.handler = null;
        }
      }
    }
  }

  @Override
  public synchronized void addOperation(Operation operation) {
    ((LinkedList) pendingOperations).add(operation);
    // Try running on all workers now
    for (Object worker : new HashSet((HashSet) idleWorkers)) {
      runNextOperation((Worker) worker);
    }
  }

  /**
   * Find the next message to process for a given worker
   *
   * @return null if no message to process
   */
  public synchronized Operation takeOperation(Worker worker) {
    Operation result = null;
    // Scans in FIFO order and skips operations whose key is bound to another worker. A later
    // operation with no key can therefore run ahead of blocked keyed ones.
    for (ListIterator it = ((LinkedList) pendingOperations).listIterator(); it.hasNext(); ) {
      Operation operation = (Operation) it.next();

      // if worker is already set for the operation key, use it
      Worker workerForOperation = null;
      if (operation.key() != null) {
        workerForOperation = (Worker) ((HashMap) workersByKey).get(operation.key());
      }

      // If the operation has either no key, or a key not associated to a worker
      // or a key associated to this worker, perfect!
      if (workerForOperation == null || workerForOperation == worker) {
        result = operation;
        it.remove();
        break;
      }
    }
    return result;
  }

  /**
   * Synchronised.
   *
   * <p>Run the first operation which can run with this worker if any
   */
  public synchronized void runNextOperation(Worker worker) {
    // Circuit Breaker - return immediately if no operation found
    Operation operation = takeOperation(worker);
    if (operation == null) {
      return;
    }

    // Mark the worker as running (not idle)
    ((HashSet) runningWorkers).add(worker);
    ((HashSet) idleWorkers).remove(worker);

    // Set the worker for the operation key
    if (operation.key() != null) {
      ((HashMap) workersByKey).put(operation.key(), worker);
    }

    // And post
    worker.handler.post(new WorkerTask(0, worker, operation));
  }

  @Override
  public synchronized void start() {
    // Every worker starts idle. Workers are named "Sqflite" plus their index, e.g. Sqflite0 and
    // Sqflite1 for workerCount 2. With workerCount 0, operations only queue up.
    for (int i = 0; i < workerCount; i++) {
      // Create the worker
      Worker worker = new Worker((String) name + i, threadPriority);

      // And listen to when they finish work
      worker.init(new WorkerTask(this, worker));

      // Register it as idle
      ((HashSet) idleWorkers).add(worker);
    }
  }

  public DatabaseWorkerPool(Integer name, int workerCount, Boolean runningWorkers, Integer pendingOperations, int threadPriority, Integer idleWorkers, Boolean workersByKey) {
    this.name = name;
    this.workerCount = workerCount;
    this.runningWorkers = runningWorkers;
    this.pendingOperations = pendingOperations;
    this.threadPriority = threadPriority;
    this.idleWorkers = idleWorkers;
    this.workersByKey = workersByKey;
  }
}
