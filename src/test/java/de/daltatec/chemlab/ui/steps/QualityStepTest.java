/*
 * Tests that the Quality step profiles the session's base dataset and turns the result into metric
 * cards, a verdict banner and warning notes. The clean sample set gets seven cards and the good
 * banner. A copy with missing cells, duplicate rows and constant columns is then set as the base,
 * and after onEntered the step shows the info banner, red chips and the matching warnings. Every
 * view check runs on the FX thread through onFx, and each lambda returns null.
 */
package de.daltatec.chemlab.ui.steps;

import static de.daltatec.chemlab.ui.steps.FxSteps.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.core.Dataset;

import javafx.scene.Node;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.pca.AnalysisSession;
import app.pca.MetricCard;

class QualityStepTest {

    /**
     * There is no AfterEach here, so each test closes its own stage at the end.
     */
    @BeforeAll
    static void startToolkit() {
        FxSteps.startToolkit();
    }

    @Test
    void reportFollowsTheBaseDatasetFromCleanToFlawed() throws Exception {
        AnalysisSession session = new AnalysisSession();
        Dataset clean = SampleData.createSampleDataset();
        session.setBaseDataset(clean);
        QualityStep step = new QualityStep(session);
        Stage stage = FxSteps.show(step);
        Node view = step.getView();

        onFx(() -> {
            assertTrue(step.isComplete());
            // Walks the whole node tree and counts MetricCard instances, one card for each check
            // named in the message.
            long cards = FxSteps.all(view).stream().filter(n -> n instanceof MetricCard).count();
            assertEquals(7, cards, "one card per check: samples, features, missing, duplicates, "
                    + "constant, outliers, class balance");
            assertTrue(FxSteps.hasText(view, "Class Balance"));
            assertFalse(view.lookupAll(".banner-good").isEmpty(), "the clean set gets the good verdict");
            assertTrue(view.lookupAll(".warning-item").stream().noneMatch(n -> FxSteps.hasText(n, "missing")));
            return null;
        });

        // The same step re-profiles on entering when the base dataset was replaced.
        onFx(() -> {
            // Replacing the base dataset happens on the FX thread. The view is then read in a
            // separate onFx call, after onEntered has rebuilt it.
            session.setBaseDataset(flawed(clean));
            step.onEntered();
            return null;
        });
        onFx(() -> {
            assertTrue(view.lookupAll(".banner-good").isEmpty());
            assertFalse(view.lookupAll(".banner-info").isEmpty(), "a flawed set is not passed as good");
            assertTrue(view.lookupAll(".chip-critical").size() > 0, "the missing values are flagged red");
            assertTrue(FxSteps.hasText(view, "Excessive missing values"));
            assertTrue(FxSteps.hasText(view, "Some duplicate rows") || FxSteps.hasText(view, "Many duplicate rows"));
            assertTrue(FxSteps.hasText(view, "Some constant variables"));
            assertFalse(view.lookupAll(".warning-item").isEmpty(), "the verdict lists its notes");
            stage.close();
            return null;
        });
    }

    @Test
    void withoutADatasetTheStepAsksForAnImportAndIsNotComplete() throws Exception {
        AnalysisSession session = new AnalysisSession();
        QualityStep step = new QualityStep(session);
        Stage stage = FxSteps.show(step);
        onFx(() -> {
            // With no base dataset the step is incomplete and shows a prompt instead of any metric
            // card.
            assertFalse(step.isComplete());
            assertTrue(FxSteps.hasText(step.getView(), "Import a dataset on the previous step"));
            assertTrue(step.getView().lookupAll(".metric-card").isEmpty());
            stage.close();
            return null;
        });
    }

    /** The clean set with a fifth of its cells missing, four duplicate rows and constant columns. */
    private static Dataset flawed(Dataset clean) {
        // Needs at least 50 columns and 5 rows. A cell becomes NaN where (i + j) % 5 == 0, so row
        // 0 loses columns 0, 5, 10 and so on, and row 1 loses columns 4, 9 and so on.
        double[][] values = clean.getValues();
        double[][] copy = new double[values.length][];
        for (int i = 0; i < values.length; i++) {
            // Each row is cloned so that the writes below change the copy and never the clean
            // dataset's rows.
            copy[i] = values[i].clone();
            for (int j = 0; j < copy[i].length; j++) {
                if ((i + j) % 5 == 0) {
                    copy[i][j] = Double.NaN;
                }
            }
            // Columns 44 to 49 are written after the NaN pass, so all six are exactly 1.0 in every
            // row, even where a NaN was just placed.
            for (int j = 44; j < 50; j++) {
                copy[i][j] = 1.0;
            }
        }
        // Rows 1 to 4 are overwritten with copies of row 0, which gives five identical rows.
        for (int i = 1; i <= 4; i++) {
            copy[i] = copy[0].clone();
        }
        return new Dataset(copy, clean.getFeatureNames(), clean.getSampleNames(), clean.getLabels());
    }
}
