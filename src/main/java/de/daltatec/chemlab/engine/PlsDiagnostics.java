package de.daltatec.chemlab.engine;

import app.pca.StatDistributions;
import de.daltatec.chemlab.core.Projector;

/** Outlier diagnostics (Hotelling's T² and SPE/Q). */
public final class PlsDiagnostics {
  /**
   * Mutable result holder. outliers[i] is true when sample i exceeds either limit.
   */
  public static final class DiagnosticsResult {
    public double[] t2;
    public double[] spe;
    public double t2Limit;
    public double speLimit;
    public int componentCount;
    public double confidence;
    public boolean[] outliers;
  }

  /**
   * Hotelling's T² and SPE/Q per sample with F- and χ²-based limits for the given
   * confidence level (e.g. 0.95).
   */
  public static DiagnosticsResult diagnose(
      Projector projector, double[][] values, int components, double confidence) {
    // Components are clamped to what the projector holds.
    int usedComponents = Math.min(components, projector.componentCount());
    int n = values.length;
    int d = projector.means.length;
    DiagnosticsResult result = new DiagnosticsResult();
    double[][] scores = projector.project(values);
    double[] t2 = new double[n];
    double[] spe = new double[n];
    double[] scaled = new double[d];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < d; j++) {
        // Standardised with the projector's means and scales, so residuals are measured in the
        // same space as the loadings.
        scaled[j] = (values[i][j] - projector.means[j]) / projector.scales[j];
      }
      double t2Sum = 0d;
      for (int a = 0; a < usedComponents; a++) {
        double r = projector.eigenvalues[a];
        // Components with near-zero score variance are skipped rather than divided by.
        if (r <= 1e-12) {
          continue;
        }
        double ts = scores[i][a];
        t2Sum += ts * ts / r;
      }
      t2[i] = t2Sum;
      double speSum = 0d;
      for (int j = 0; j < d; j++) {
        double recon = 0d;
        for (int a = 0; a < usedComponents; a++) {
          // The reconstruction uses only the first usedComponents loadings. SPE is the squared
          // remainder.
          recon += scores[i][a] * projector.loadings[j][a];
        }
        double res = scaled[j] - recon;
        speSum += res * res;
      }
      spe[i] = speSum;
    }
    result.t2 = t2;
    result.spe = spe;
    result.componentCount = usedComponents;
    result.confidence = confidence;
    // The T² limit takes the number of rows passed here as n.
    result.t2Limit = t2Limit(usedComponents, n, confidence);
    result.speLimit = speLimit(spe, confidence);
    result.outliers = new boolean[n];
    for (int i = 0; i < n; i++) {
      result.outliers[i] = t2[i] > result.t2Limit || spe[i] > result.speLimit;
    }
    return result;
  }

  /**
   * Per-feature contributions of one sample's T²: the contribution of feature j is
   * Σ_a (t_a / r_a) · p_ja · x_j over the used components.
   */
  public static double[] t2Contributions(
      Projector projector, double[][] values, int sample, int components) {
    int usedComponents = Math.min(components, projector.componentCount());
    int d = projector.means.length;
    double[] scaled = new double[d];
    for (int j = 0; j < d; j++) {
      scaled[j] = (values[sample][j] - projector.means[j]) / projector.scales[j];
    }
    double[] scores = projector.project(values)[sample];
    double[] contributions = new double[d];
    for (int j = 0; j < d; j++) {
      double sum = 0d;
      for (int a = 0; a < usedComponents; a++) {
        double r = projector.eigenvalues[a];
        if (r <= 1e-12) {
          continue;
        }
        // Uses the same 1e-12 skip as diagnose, so contributions cover the same components.
        sum += (scores[a] / r) * projector.loadings[j][a] * scaled[j];
      }
      contributions[j] = sum;
    }
    return contributions;
  }

  /** Per-feature contributions of one sample's SPE: the signed residuals. */
  public static double[] speContributions(
      Projector projector, double[][] values, int sample, int components) {
    int usedComponents = Math.min(components, projector.componentCount());
    int d = projector.means.length;
    double[] scaled = new double[d];
    for (int j = 0; j < d; j++) {
      scaled[j] = (values[sample][j] - projector.means[j]) / projector.scales[j];
    }
    double[] scores = projector.project(values)[sample];
    double[] contributions = new double[d];
    for (int j = 0; j < d; j++) {
      double recon = 0d;
      for (int a = 0; a < usedComponents; a++) {
        recon += scores[a] * projector.loadings[j][a];
      }
      double res = scaled[j] - recon;
      // Like SPE itself (Σres²), contributions scale with res²; the sign
      // shows the direction of the excess.
      contributions[j] = res * Math.abs(res);
    }
    return contributions;
  }

  /**
   * Bisection on [1e-6, 1e6] for the F value whose p-value equals 1 − confidence, so 0.95
   * targets 0.05. Moving upward while p is too large assumes p falls as the statistic grows. Stops
   * after 100 halvings or within 1e-6 of the target.
   */
  private static double fCriticalValue(double confidence, int df1, int df2) {
    double target = 1 - confidence;
    double lo = 1e-6;
    double hi = 1e6;
    double mid = 1;
    for (int i = 0; i < 100; i++) {
      mid = 0.5 * (lo + hi);
      double p = StatDistributions.fTestPValue(mid, df1, df2);
      if (Math.abs(p - target) < 1e-6) {
        break;
      }
      if (p > target) {
        lo = mid;
      } else {
        hi = mid;
      }
    }
    return mid;
  }

  private static double t2Limit(int a, int n, double confidence) {
    // df2 is floored at 1 when n ≤ a. The limit is a(n−1)/(n−a)·F, so a = 2, n = 22 gives 2.1
    // times the F critical value.
    int df2 = Math.max(1, n - a);
    return a * (n - 1d) / df2 * fCriticalValue(confidence, a, df2);
  }

  private static double speLimit(double[] spe, double confidence) {
    int n = spe.length;
    double mean = 0d;
    for (double v : spe) {
      mean += v;
    }
    mean /= Math.max(1, n);
    double variance = 0d;
    for (double v : spe) {
      double dev = v - mean;
      variance += dev * dev;
    }
    // Sample variance, with an n − 1 divisor.
    variance /= Math.max(1, n - 1);
    // Degenerate SPE (all zero or all equal) falls back to the largest value. With the strict >
    // test, no sample is then flagged by SPE.
    if (mean <= 0d || variance <= 0d) {
      double max = 0d;
      for (double v : spe) {
        max = Math.max(max, v);
      }
      return max;
    }
    // Scaled χ² approximation g·χ²(h) that matches SPE's mean and variance. Mean 2 and variance 4
    // give g = 1, h = 2. h is rounded and kept at least 1.
    double g = variance / (2d * mean);
    double h = 2d * mean * mean / variance;
    return g * StatDistributions.chiSquareQuantile(
        confidence, (int) Math.round(Math.max(1d, h)));
  }

}
