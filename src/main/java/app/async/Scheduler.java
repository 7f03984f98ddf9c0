/*
 * Static holder of one single-thread scheduled executor, so posted tasks run one at a time on that
 * thread, in the order their delays expire.
 */
package app.async;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the plugin's delayed jobs (the retries) on one background thread, off the main looper.
 */
public final class Scheduler {
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Scheduler");
        // A daemon thread, so pending jobs do not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    });

    private Scheduler() {
    }

    public static void post(Runnable task, long delayMs) {
        executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
