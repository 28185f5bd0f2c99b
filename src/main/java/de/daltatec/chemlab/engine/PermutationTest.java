/*
 * Tests whether a PLS-DA fit beats chance. runPermutationTest first scores the real labels with
 * PlsDaEngine's training R² and cross-validated Q². It then refits on datasets with shuffled
 * labels and counts the permuted scores at or above the observed ones. Each shuffle is seeded with
 * the options' seed plus the iteration index, so the same seed gives the same shuffles. A non-null
 * progress consumer receives the number of finished permutations.
 */
package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.MetricsRecord;
import de.daltatec.chemlab.core.ModelOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.IntConsumer;

/** Permutation test for model validation: shuffles labels, refits, and reports R²/Q² p-values. */
public final class PermutationTest {
  /** Runs {@code iterations} label permutations and computes the R²/Q² p-values. */
  public static MetricsRecord runPermutationTest(
      Dataset dataset, ModelOptions options, IntConsumer progress) {
    double observedR2 = PlsDaEngine.trainingR2(dataset, options);
    double observedQ2 = PlsDaEngine.crossValidatedQ2(dataset, options);
    // A negative permutation count means none, which leaves both p-values at 1.
    int iterations = Math.max(0, options.getPermutationCount());
    double[] r2 = new double[iterations];
    double[] q2 = new double[iterations];
    String[] originalLabels = dataset.getLabels();
    double[][] values = dataset.getValues();
    String[] features = dataset.getFeatureNames();
    String[] samples = dataset.getSampleNames();
    int greaterR2 = 0;
    int greaterQ2 = 0;
    for (int i = 0; i < iterations; i++) {
      String[] shuffled = shuffleLabels(originalLabels, options.getRandomSeed() + i);
      // Only the labels change; the values and the feature and sample names are passed unchanged.
      Dataset permuted = new Dataset(values, features, samples, shuffled);
      double permR2 = PlsDaEngine.trainingR2(permuted, options);
      double permQ2 = PlsDaEngine.crossValidatedQ2(permuted, options);
      r2[i] = permR2;
      q2[i] = permQ2;
      // The >= counts ties as matching the observed fit.
      if (permR2 >= observedR2) {
        greaterR2++;
      }
      if (permQ2 >= observedQ2) {
        greaterQ2++;
      }
      if (progress != null) {
        progress.accept(i + 1);
      }
    }
    // Adding 1 to both the count and the total treats the observed labelling as one permutation,
    // so p never reaches 0. For example, 3 of 99 at or above gives 4/100 = 0.04.
    double pR2 = (greaterR2 + 1d) / (iterations + 1d);
    double pQ2 = (greaterQ2 + 1d) / (iterations + 1d);
    return new MetricsRecord(observedR2, observedQ2, r2, q2, pR2, pQ2);
  }

  private static String[] shuffleLabels(String[] labels, long seed) {
    List<String> shuffled = new ArrayList<>(labels.length);
    for (String label : labels) {
      shuffled.add(label);
    }
    // The shuffle works on a list copy, so the dataset's own label array keeps its order.
    Collections.shuffle(shuffled, new Random(seed));
    return shuffled.toArray(new String[0]);
  }
}
