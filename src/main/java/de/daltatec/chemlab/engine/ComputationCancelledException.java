package de.daltatec.chemlab.engine;

/**
 * Signals that a long-running computation was cancelled by the user.
 */
public class ComputationCancelledException extends RuntimeException {

  /**
   * Unchecked, so it can unwind through callers that declare no exceptions.
   */
  public ComputationCancelledException() {
    super("Computation cancelled by the user");
  }
}
