package threading;

import java.util.concurrent.ThreadFactory;

/** Makes daemon threads at the given priority, so background work never keeps the process alive. */
public final class PriorityThreadFactory implements ThreadFactory {
    public final int priority;

    public PriorityThreadFactory(int priority) {
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "alpa-worker-" + priority);
        thread.setDaemon(true);
        thread.setPriority(priority);
        return thread;
    }
}
