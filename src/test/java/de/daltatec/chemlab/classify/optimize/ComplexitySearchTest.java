/*
 * Runs ComplexitySearch over a parameter sweep with a stratified three-fold split and checks how
 * OptimumSelector chooses from the scanned points. For PLS-DA, components 1 to 4 give four points
 * with finite Q2, and MAX_Q2 must select the component count with the highest Q2. kNN reports no
 * Q2, so for kNN MAX_Q2 must make the same choice as MIN_BER.
 */
package de.daltatec.chemlab.classify.optimize;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.classify.methods.KnnFactory;
import de.daltatec.chemlab.classify.methods.PlsDaMethods;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import org.junit.jupiter.api.Test;

import java.util.Comparator;
import java.util.Map;

import app.pca.SplitConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Complexity scans and the optimum chosen from them. */
class ComplexitySearchTest {

    private static final Dataset DATA = SampleData.createSampleDataset();
    /**
     * Both tests use this same split configuration, so their scans are built on the same settings.
     */
    private static final SplitConfig SPLIT = new SplitConfig("stratkfold", 3, 0.2, true, 1, 1, 42);

    @Test
    void plsDaScanReportsQ2AndTheOptimumIsItsMaximum() {
        ComplexitySearch.SearchResult result = ComplexitySearch.search(PlsDaMethods.plsDa(), Map.of(), DATA, SPLIT,
                new ParameterSweep("components", "Components", 1, 4, 1, "", false), CancellableProgress.NONE);
        assertEquals(4, result.points().size());
        assertTrue(result.points().stream().allMatch(p -> Double.isFinite(p.q2())));
        // The expected optimum is recomputed independently from the scanned points, as the
        // component count of the point with the largest Q2.
        int best = result.points().stream().max(Comparator.comparingDouble(ComplexitySearch.SearchPoint::q2))
                .orElseThrow().components();
        // index() is compared with a components value from 1 to 4, not with a list position from 0
        // to 3.
        assertEquals(best, OptimumSelector.select(result, ComplexityCriterion.MAX_Q2, DATA.sampleCount()).index());
    }

    @Test
    void withoutQ2TheQ2CriterionFallsBackToTheBalancedError() {
        ComplexitySearch.SearchResult result = ComplexitySearch.search(KnnFactory.create(), Map.of(), DATA, SPLIT,
                new ParameterSweep("k", "Neighbours", 1, 3, 1, "", false), CancellableProgress.NONE);
        // Every kNN point carries NaN for Q2, and this is the case that makes MAX_Q2 fall back.
        assertTrue(result.points().stream().allMatch(p -> Double.isNaN(p.q2())));
        assertEquals(OptimumSelector.select(result, ComplexityCriterion.MIN_BER, DATA.sampleCount()).index(),
                OptimumSelector.select(result, ComplexityCriterion.MAX_Q2, DATA.sampleCount()).index());
    }
}
