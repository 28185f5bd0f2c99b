/*
 * Checks the preprocessing plan that PreprocessingAdvisor builds for synthetic peak tables, and
 * the undo history for pipeline edits. A skewed table with a gap and a rarely detected feature
 * must get imputation, detection filtering, PQN, glog and Pareto scaling in that order. A clean
 * symmetric table gets only PQN and a scaling chosen by the analysis type. The history test covers
 * duplicate snapshots, undoing to empty and redoing to the saved state.
 */
package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The advisor's pipeline for peak tables, and undo/redo of pipeline edits. */
class PreprocessingAdvisorTest {

    private static List<String> ids(PreprocessPlan plan) {
        return plan.steps().stream().map(s -> s.getMethod().getName()).toList();
    }

    /** 12 samples × 4 features of two classes; log-normal (skewed) intensities when {@code skewed}. */
    private static Dataset peaks(boolean skewed, boolean flaws) {
        // Seed 5 fixes the data, so the advisor makes the same choices on every run.
        Random random = new Random(5);
        double[][] x = new double[12][4];
        String[] labels = new String[12];
        for (int i = 0; i < 12; i++) {
            labels[i] = i < 6 ? "a" : "b";
            for (int j = 0; j < 4; j++) {
                // exp of a Gaussian with SD 2 gives strongly skewed positive values, while 10 plus
                // unit noise stays symmetric.
                x[i][j] = skewed ? Math.exp(2 * random.nextGaussian()) : 10 + random.nextGaussian();
            }
            if (flaws) x[i][3] = i == 0 ? 5 : 0;   // detected in one sample only
        }
        // One missing value, so the table has a gap to impute.
        if (flaws) x[2][1] = Double.NaN;
        Dataset unlabelled = PreprocessingMethodsTest.rows(x);
        // rows only supplies the generated feature and sample names; the class labels are then
        // attached in a new Dataset.
        return new Dataset(x, unlabelled.getFeatureNames(), unlabelled.getSampleNames(), labels);
    }

    @Test
    void aFlawedSkewedTableGetsTheFullPipelineInOrder() {
        PreprocessPlan plan = PreprocessingAdvisor.advise(peaks(true, true), AnalysisType.CLASSIFICATION, false);
        // The id list is compared in order, so a plan with the right steps in another order fails.
        assertEquals(List.of("halfmin", "detection_freq", "pqn", "glog", "pareto"), ids(plan));
        // One reason per step; detection is counted within a class for a classifier.
        assertEquals(plan.steps().size(), plan.reasons().size());
        assertEquals("Any one class", plan.steps().get(1).getParameter("scope"));
    }

    @Test
    void aCleanSymmetricTableGetsOnlyNormalizationAndScaling() {
        // With no analysis type the plan ends in Pareto scaling; regression gets autoscaling
        // instead.
        assertEquals(List.of("pqn", "pareto"), ids(PreprocessingAdvisor.advise(peaks(false, false), null, false)));
        assertEquals(List.of("pqn", "autoscale"),
                ids(PreprocessingAdvisor.advise(peaks(false, false), AnalysisType.REGRESSION, false)));
    }

    @Test
    void undoAndRedoRestoreEarlierPipelines() {
        UndoHistory history = new UndoHistory();
        PipelineStep snv = new PipelineStep(PreprocessingCatalog.findById("snv").orElseThrow());
        PipelineStep savgol = new PipelineStep(PreprocessingCatalog.findById("savgol").orElseThrow());
        history.saveState(List.of(), "empty");
        history.saveState(List.of(), "empty");        // the same state again is not recorded twice
        List<PipelineStep> current = List.of(snv, savgol);
        // undo takes the current pipeline so it can be kept for redo, and returns the empty
        // snapshot. The duplicate was not recorded, so nothing is left to undo.
        List<PipelineStep> undone = history.undo(current);
        assertTrue(undone.isEmpty());
        assertFalse(history.canUndo());
        savgol.setParameter("window", 11);
        List<PipelineStep> redone = history.redo(undone);
        // Redo returns the two-step pipeline that was passed to undo.
        assertEquals(2, redone.size());
        // The redo snapshot was taken before the later edit.
        assertEquals(7, redone.get(1).getParameter("window"));
    }
}
