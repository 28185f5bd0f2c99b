/*
 * Builds a four-class scene and tests PairwiseDa's two analyses on it. Analysing A against B must
 * orient the pCov loadings toward the second class named and report a cross-validated Q² no larger
 * than R². The one-vs-rest analysis must return one entry per class, map importance back to all
 * four features, and leave importance null for the class with a single sample.
 */
package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ModelOptions;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Class-pair OPLS-DA and one-vs-rest models. */
class PairwiseDaTest {

    /** Classes A and B differ on feature 0 (B higher), C on feature 1; one lone sample of class D. */
    private static Dataset fourClasses() {
        // The fixed seed 8 makes the Gaussian noise, and so every assertion, repeatable.
        Random random = new Random(8);
        int n = 31;
        double[][] x = new double[n][4];
        String[] labels = new String[n];
        for (int i = 0; i < n; i++) {
            // Rows 0 to 9 are A, rows 10 to 19 are B, rows 20 to 29 are C, and row 30 is the
            // single D.
            labels[i] = i == 30 ? "D" : i < 10 ? "A" : i < 20 ? "B" : "C";
            for (int j = 0; j < 4; j++) x[i][j] = random.nextGaussian();
            // A shift of 4 standard deviations on one feature makes B, and on the next line C,
            // clearly separable from A.
            if (labels[i].equals("B")) x[i][0] += 4;
            if (labels[i].equals("C")) x[i][1] += 4;
        }
        return new Dataset(x, TestData.names("f", 4), TestData.names("s", n), labels);
    }

    @Test
    void aPairModelIsOrientedTowardsTheSecondClassAndReportsQ2AndR2() {
        Dataset scene = fourClasses();
        // Both calls use the same arguments with the class order swapped, so only the orientation
        // should change.
        PairwiseDa.PairResult ab = PairwiseDa.analyzePair(scene, "A", "B", new ModelOptions(), 0, null);
        PairwiseDa.PairResult ba = PairwiseDa.analyzePair(scene, "B", "A", new ModelOptions(), 0, null);
        assertEquals(10, ab.countA());
        assertTrue(ab.pCov()[0] > 0.8, "feature 0 rises towards B");
        assertTrue(ba.pCov()[0] < -0.8, "and falls towards A");
        // The cross-validated Q² never exceeds the training R²Y.
        assertTrue(ab.q2() > 0.5 && ab.q2() <= ab.r2(), "Q² " + ab.q2() + ", R² " + ab.r2());
    }

    @Test
    void oneVsRestModelsEveryClassAndSkipsOneTooSmall() {
        // The int array lists features 0 to 2, so feature 3 falls outside the given subset and the
        // test expects its mapped importance to be 0.
        PairwiseDa.OneVsRestResult result = PairwiseDa.analyzeOneVsRest(fourClasses(), new ModelOptions(), false, 2, 0,
                new int[] {0, 1, 2});
        assertEquals(4, result.classes().size());
        // Classes are expected in first-seen order, so index 2 is C and index 3 is the lone D.
        PairwiseDa.ClassScores c = result.classes().get(2);
        assertEquals("C", c.className());
        // Importance is mapped back to the scene's four features; feature 1 marks class C.
        assertEquals(4, c.importance().length);
        assertEquals(0.0, c.importance()[3]);
        assertTrue(c.importance()[1] > c.importance()[0]);
        assertTrue(c.q2() > 0.3 && c.q2() <= c.r2());
        // D has a single sample; it is listed, but it has no importance.
        assertNull(result.classes().get(3).importance());
    }
}
