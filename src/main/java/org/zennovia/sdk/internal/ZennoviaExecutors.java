package org.zennovia.sdk.internal;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.zennovia.sdk.internal.tasks.UiThreadExecutor;

public class ZennoviaExecutors {
    /**
     * Maps each debounce key to its pending scheduled task; static, so shared by all instances.
     */
    public static ConcurrentHashMap<Object, Future<?>> debounceTasks = new ConcurrentHashMap<>();
    public static ZennoviaExecutors sInstance;
    public static UiThreadExecutor uiExecutor;
    public static ExecutorService concurrentExecutor;
    public static ExecutorService serialExecutor;
    public static ScheduledExecutorService scheduledExecutor;

    /**
     * Each construction reassigns the shared static executors.
     */
    public ZennoviaExecutors() {
        concurrentExecutor = Executors.newFixedThreadPool(8);
        serialExecutor = Executors.newSingleThreadExecutor();
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    public static ZennoviaExecutors getInstance() {
        if (sInstance == null) {
            sInstance = new ZennoviaExecutors();
        }
        return sInstance;
    }

    /** wrapper Runnable for debounce */
    public static void runDebounced(Runnable task, Object key) {
        // Captured before running so the finally below removes only this task's own entry.
        Future<?> self = debounceTasks.get(key);
        try {
            task.run();
        } finally {
            // a newer task scheduled meanwhile keeps its entry
            debounceTasks.remove(key, self);
        }
    }

    public Executor getConcurrentExecutor() {
        return concurrentExecutor;
    }

    public Executor getSerialExecutor() {
        return serialExecutor;
    }

    public Executor getUiExecutor() {
        if (uiExecutor == null) {
            uiExecutor = UiThreadExecutor.getInstance();
        }
        return uiExecutor;
    }

    /**
     * Starts a debounced runnable with delay.
     * 'Debounce' task is, if the same task idenfitier (key) is triggered before the timeout (delay),
     * it will be canceled.
     *
     * @param key a key used to identify debounce tasks.
     * @param task task to be run (inside {@code Future&lt;?&gt;}
     * @param delay delay, until the task will be valid.
     * @param unit time interval unit.
     */
    public void debounce(Object key, Runnable task, long delay, TimeUnit unit) {
        Future<?> existingTask;
        // The new task is registered before the old one is cancelled; cancel(true) also interrupts
        // the old task if it has already started.
        if ((existingTask = debounceTasks.put(key, scheduledExecutor.schedule(
                () -> runDebounced(task, key), delay, unit))) != null) {
            existingTask.cancel(true);
        }
    }

    public void shutdownDebounces() {
        // Pending debounced tasks are dropped, and later debounce calls are rejected by the
        // stopped scheduler.
        scheduledExecutor.shutdownNow();
    }
}
