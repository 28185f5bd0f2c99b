/*
 * Lets long computations report progress and check for cancellation; NONE never cancels and
 * ignores progress, and throwIfCancelled turns a cancelled state into
 * ComputationCancelledException.
 */
package de.daltatec.chemlab.engine;

public interface CancellableProgress {
    CancellableProgress NONE = new CancellableProgress() {
        @Override
        public boolean isCancelled() {
            return false;
        }
        @Override
        public void onProgress(int current, int total, String message) {
        }
    };

    boolean isCancelled();

    void onProgress(int current, int total, String message);

    default void throwIfCancelled() {
        if (isCancelled()) {
            throw new ComputationCancelledException();
        }
    }
}
