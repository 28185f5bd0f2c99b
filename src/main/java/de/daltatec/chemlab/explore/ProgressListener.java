package de.daltatec.chemlab.explore;

/**
 * Progress and cancellation hooks handed to every {@link MethodRunner}, allowing long-running
 * analyses to report progress and honour cancellation requests.
 */
public interface ProgressListener {

    /**
     * Status message (e.g. {@code "coarse scan 42%"}).
     *
     * @param message a human-readable progress description
     */
    void onMessage(String message);

    /**
     * Numeric progress: {@code done} units completed out of {@code total}.
     *
     * @param done  units completed so far
     * @param total the total number of units
     */
    void onProgress(double done, double total);

    /**
     * Whether the run has been cancelled and should abort as soon as sensible.
     *
     * @return {@code true} if the run should stop
     */
    boolean isCancelled();

    /** A no-op listener; never cancelled. */
    ProgressListener NONE = new ProgressListener() {
        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onProgress(double done, double total) {
        }

        @Override
        public boolean isCancelled() {
            // Runners given NONE always run to completion, and their messages and progress are
            // discarded.
            return false;
        }
    };
}
