package de.daltatec.chemlab.explore;

import de.daltatec.chemlab.core.Dataset;

import java.util.List;
import java.util.Map;

/**
 * The runner function of an {@link AnalysisMethod}: computes the results of one method run as a
 * list of {@link AnalysisOutput} records.
 *
 * <p>Runners report progress and check for cancellation through the {@link ProgressListener}.
 */
@FunctionalInterface
public interface MethodRunner {

    /**
     * Run the method and return its results.
     *
     * @param dataset  the input dataset
     * @param params   parameter values keyed by {@code ParamSpec} name
     * @param progress progress and cancellation hooks ({@link ProgressListener#NONE} for none)
     * @return the run's results
     * @throws Exception if the computation fails
     */
    List<AnalysisOutput> run(Dataset dataset, Map<String, Object> params, ProgressListener progress) throws Exception;
}
