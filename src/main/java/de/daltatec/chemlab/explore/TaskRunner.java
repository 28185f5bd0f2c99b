package de.daltatec.chemlab.explore;

import java.util.concurrent.Callable;

import javafx.concurrent.Task;

/**
 * Runs a method's engine computation on a background thread and reports the outcome back on the
 * JavaFX application thread. Only one run may be active at a time; starting another while one is
 * running is refused.
 *
 * <p>Callers supply the work as a {@link Callable} and receive typed callbacks; the runner owns
 * the busy state.
 *
 * <p>{@link TaskListener#onFailure} receives the original throwable and, separately, whether an
 * {@code OutOfMemoryError} sits anywhere in its cause chain. After an OOM the runner triggers a
 * garbage collection before reporting.
 */
public final class TaskRunner {

    /**
     * Receives the outcome of a run on the application thread.
     *
     * @param <R> the result type
     */
    public interface TaskListener<R> {
        /**
         * Called when the busy state changes.
         *
         * @param busy {@code true} when a run is in progress
         */
        void onBusyChanged(boolean busy);

        /**
         * Called when the run finished normally.
         *
         * @param result the method's results
         */
        void onSuccess(R result);

        /**
         * Called when the computation threw.
         *
         * @param cause  the exception the engine raised
         * @param outOfMemory {@code true} when an {@code OutOfMemoryError} sits anywhere in the
         *        cause chain
         */
        void onFailure(Throwable cause, boolean outOfMemory);
    }

    private boolean running;

    /**
     * Whether a run is in progress.
     *
     * @return {@code true} while a method is computing
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Starts a run on a background thread, if none is in progress.
     *
     * @param <R>         the result type
     * @param threadName  the daemon thread's name
     * @param computation the engine work to run off the application thread
     * @param listener    receives the busy state and the outcome
     * @return {@code true} if the run started; {@code false} if one was already running
     */
    public <R> boolean start(String threadName, Callable<R> computation, TaskListener<R> listener) {
        // A refused start calls no listener method at all.
        if (running) {
            return false;
        }
        running = true;
        // The busy state is announced before the worker thread exists.
        listener.onBusyChanged(true);
        Task<R> task = new Task<>() {
            @Override
            protected R call() throws Exception {
                return computation.call();
            }

            @Override
            protected void succeeded() {
                // The flag is cleared before the callbacks, so onSuccess or onFailure can start
                // the next run.
                TaskRunner.this.running = false;
                listener.onBusyChanged(false);
                listener.onSuccess(getValue());
            }

            @Override
            protected void failed() {
                TaskRunner.this.running = false;
                listener.onBusyChanged(false);
                Throwable cause = getException();
                boolean outOfMemory = isOutOfMemory(cause);
                if (outOfMemory) {
                    // A collection is requested before reporting, so the failure handler does not
                    // run on the same exhausted heap.
                    System.gc();
                }
                listener.onFailure(cause, outOfMemory);
            }
        };
        Thread worker = new Thread(task, threadName);
        // As a daemon, the worker does not keep the JVM alive when the application exits.
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    /**
     * Whether an {@code OutOfMemoryError} appears anywhere in the throwable's cause chain.
     */
    public static boolean isOutOfMemory(Throwable cause) {
        for (Throwable t = cause; t != null; t = t.getCause()) {
            if (t instanceof OutOfMemoryError) {
                return true;
            }
        }
        return false;
    }

    /**
     * The JVM's roughly usable headroom in bytes: the heap it may still grow into plus what is
     * currently free inside it. An estimate by nature, meant for relative pre-flight decisions.
     */
    public static long availableMemory() {
        Runtime runtime = Runtime.getRuntime();
        long inUse = runtime.totalMemory() - runtime.freeMemory();
        // For example, a 4096 MB max heap with 1024 MB total and 256 MB free has 768 MB in use,
        // leaving 3328 MB of headroom.
        return runtime.maxMemory() - inUse;
    }

    /**
     * Whether a run needing {@code bytes} of memory would take more than 80% of the remaining
     * headroom.
     *
     * @param bytes estimated memory for the run
     * @return {@code true} when the estimate exceeds that share of the headroom
     */
    public static boolean wouldExceedMemory(long bytes) {
        // With 3328 MB of headroom, any estimate above about 2662 MB is refused.
        return bytes > availableMemory() * 0.8;
    }
}
