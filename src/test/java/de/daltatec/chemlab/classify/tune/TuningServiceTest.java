/*
 * Tunes a decision tree on the sample dataset with TuningService and checks both a finished search
 * and a cancelled one. The grid search must choose maxDepth 30 with a best score above 0.9, while
 * its trials still include a weak shallow setting. With a progress object that always reports
 * cancellation, each of the grid, random and tpe methods must throw ComputationCancelledException
 * instead of returning.
 */
package de.daltatec.chemlab.classify.tune;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.classify.methods.DecisionTreeClassifier;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.engine.ComputationCancelledException;

import org.junit.jupiter.api.Test;

import java.util.Map;

import app.pca.SplitConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TuningServiceTest {

    @Test
    void gridSearchPicksTheDepthThatSeparatesThreeClasses() {
        // A depth-1 tree can tell only two of the three classes apart; depth 30 separates all.
        Dataset data = SampleData.createSampleDataset();
        // The scorer is accuracy, and minSamplesLeaf 2 goes in through the fixed parameter map.
        TuningResult result = TuningService.tune(
                new TuningService.TuningConfig("grid", Scorer.ACCURACY, 10, 2, 1),
                DecisionTreeClassifier.create(), data,
                new SplitConfig("stratkfold", 3, 0.2, true, 1, 1, 42),
                Map.of("minSamplesLeaf", 2), CancellableProgress.NONE);
        // params() values are read as Number, so this check works whether the depth is stored as
        // an Integer or a Long.
        assertEquals(30, ((Number) result.params().get("maxDepth")).intValue());
        assertTrue(result.bestScore() > 0.9);
        assertTrue(result.trials().stream().anyMatch(t -> t.score() < 0.7), "the shallow setting was tried");
    }

    @Test
    void aCancelledSearchEndsAsCancelledInsteadOfReturningItsPartialTrials() {
        Dataset data = SampleData.createSampleDataset();
        // isCancelled answers true on every call, so the search sees cancellation at its first
        // check; onProgress discards all updates.
        CancellableProgress cancelled = new CancellableProgress() {
            @Override
            public boolean isCancelled() {
                return true;
            }

            @Override
            public void onProgress(int done, int total, String message) {
            }
        };
        for (String method : new String[] {"grid", "random", "tpe"}) {
            // The method name is the assertion message, so a failure shows which search did not
            // end as cancelled.
            assertThrows(ComputationCancelledException.class, () -> TuningService.tune(
                    new TuningService.TuningConfig(method, Scorer.ACCURACY, 10, 2, 1),
                    DecisionTreeClassifier.create(), data,
                    new SplitConfig("stratkfold", 3, 0.2, true, 1, 1, 42),
                    Map.of("minSamplesLeaf", 2), cancelled), method);
        }
    }
}
