/*
 * Tests how DatabaseWorkerPool places operations on its workers. The op helper builds an Operation
 * that first waits on a gate latch. It then records "name@threadName" and its thread under the
 * lock on ran, and counts down a done latch. By holding one keyed operation on its gate, the first
 * test shows that later work with the same key waits behind it, while unkeyed or other-keyed work
 * runs on the free worker. A pool with no workers leaves every operation in its pending queue.
 */
package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import database.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseWorkerPoolTest {
    /**
     * Written by worker threads and read by the test thread. Every access to this list and to
     * threads happens inside synchronized (ran).
     */
    private final List<String> ran = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();

    private Operation op(Object key, String name, CountDownLatch gate, CountDownLatch done) {
        return new Operation() {
            @Override
            public Object key() {
                return key;
            }

            @Override
            public void run() {
                try {
                    // The boolean result is ignored, so a gate that is never opened only delays
                    // the operation by 5 seconds.
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                synchronized (ran) {
                    ran.add(name + "@" + Thread.currentThread().getName());
                    threads.add(Thread.currentThread());
                }
                done.countDown();
            }
        };
    }

    @Test
    public void keyedOperationsStayOnTheirWorkerAndUnkeyedOnesSkipAhead() throws Exception {
        DatabaseWorkerPool pool = new DatabaseWorkerPool(2, 0);
        pool.start();
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch open = new CountDownLatch(0);
        CountDownLatch done = new CountDownLatch(3);
        // a1 holds its worker until gate is counted down.
        pool.addOperation(op("a", "a1", gate, done));
        // Same key as a1, so a2 must wait on a1's worker even though its own latch is already
        // open.
        pool.addOperation(op("a", "a2", open, done));
        pool.addOperation(op(null, "free", open, done));
        // b1 gets its own latch so the test can wait for it while a1 is still blocked.
        CountDownLatch freeDone = new CountDownLatch(1);
        pool.addOperation(op("b", "b1", open, freeDone));
        assertTrue(freeDone.await(5, TimeUnit.SECONDS));
        synchronized (ran) {
            // Only free and b1 have run; a2 is missing because it is queued behind the blocked a1.
            assertEquals(2, ran.size());
            assertTrue(ran.get(0).startsWith("free@Sqflite"));
            assertTrue(ran.get(1).startsWith("b1@Sqflite"));
        }
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        synchronized (ran) {
            String a1 = ran.get(2);
            assertEquals("a1", a1.substring(0, 2));
            // "a1@X".substring(2) is "@X", so equal suffixes mean a1 and a2 ran on the same worker
            // thread.
            assertEquals(a1.substring(2), ran.get(3).substring(2));
            // "free@X".substring(4) is also "@X", so this shows the unkeyed operation ran on the
            // other worker.
            assertNotEquals(ran.get(0).substring(4), a1.substring(2));
        }

        pool.close();
        // After close, every recorded worker thread must finish within 5 seconds.
        for (Thread thread : threads) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void aPoolOfNoWorkersOnlyQueues() {
        DatabaseWorkerPool pool = new DatabaseWorkerPool(0, 0);
        pool.start();
        Operation operation = op(null, "never", new CountDownLatch(0), new CountDownLatch(1));
        pool.addOperation(operation);
        // With zero workers, start leaves the operation in pendingOperations, read here as a
        // LinkedList, and nothing runs.
        assertEquals(Arrays.asList(operation), new ArrayList<>((LinkedList) pool.pendingOperations));
        assertTrue(ran.isEmpty());
    }
}
