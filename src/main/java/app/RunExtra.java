package app;

/**
 * Data a regression run carries besides its evaluation, kept with the run for later use; the
 * regression step stores the run's {@link PredictionPipeline} here.
 */
public interface RunExtra {
}
