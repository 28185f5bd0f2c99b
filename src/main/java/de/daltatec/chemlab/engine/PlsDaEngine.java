/*
 * Fits discriminant PLS classifiers, with optional orthogonal filtering, and turns them into fit
 * reports. Labels are one-hot encoded and centred, X is centred and scaled, and orthogonal
 * components are peeled off X first. Predictive components are then extracted by an alternating
 * score/weight iteration, and their weights become a regression matrix in a PlsModel. fit and
 * selectFeatures store per-feature statistics for each model they return in modelCache.
 * buildResult reads them back, so models built elsewhere get null VIP, pCov and pCorr fields.
 * Cross-validated Q2 refits every fold through the same selection path with caching off.
 */
package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ModelOptions;
import de.daltatec.chemlab.core.ModelType;
import de.daltatec.chemlab.core.PlsFitResult;
import de.daltatec.chemlab.core.PlsModel;
import de.daltatec.chemlab.core.Scaling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import app.pca.MatrixUtils;
import app.pca.StatDistributions;

import org.ejml.data.DMatrixRMaj;

/**
 * Holds no per-instance state; modelCache is the only state shared between calls.
 */
public final class PlsDaEngine {
  /**
   * Weak keys let an entry disappear once its model is no longer referenced elsewhere. The
   * synchronized wrapper guards the individual put and get calls made from different threads.
   */
  private static final Map<PlsModel, FeatureStats> modelCache = Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * The FitState score and loading matrices are needed only to compute the cached statistics;
   * after that only the model is returned.
   */
  public static PlsModel fit(Dataset dataset, ModelOptions options) {
    FitState fitState = buildFitState(dataset, options);
    PlsModel model = fitState.model;
    modelCache.put(model, computeStats(fitState));
    return model;
  }

  /**
   * Public entry point with caching on, so the returned model can later be evaluated with its VIP
   * and pCov/pCorr statistics.
   */
  public static Selected selectFeatures(Dataset dataset, ModelOptions options) {
    return selectFeaturesImpl(dataset, options, true);
  }

  /**
   * cache=false is used by cross-validation and trainingR2, so per-fold models never enter
   * modelCache and their stats are not computed. A VIP threshold that is not greater than 0, NaN
   * included, turns selection off: every column is used and selectedIndices is null.
   */
  private static Selected selectFeaturesImpl(Dataset dataset, ModelOptions options, boolean cache) {
    double vipThreshold = options.getVipThreshold();
    if (!(vipThreshold > 0.0)) {
      if (cache) {
        // fit has already stored the stats under this model, so the lookup normally finds them.
        PlsModel model = fit(dataset, options);
        FeatureStats stats = modelCache.get(model);
        return new Selected(model, null, null, stats != null ? stats.vipScores() : null, true);
      }
      // The per-fold path skips statistics entirely because only the model's predictions are used.
      return new Selected(buildFitState(dataset, options).model, null, null, null, true);
    }
    // A first fit on every column supplies the VIP ranking that decides which columns survive.
    FitState base = buildFitState(dataset, options);
    FeatureStats baseStats = computeStats(base);
    double[] vip = baseStats.vipScores();
    int featureCount = vip.length;
    // At least two columns, and at least as many as predictive plus orthogonal components, capped
    // by the column count. For example, 2 predictive and 1 orthogonal give max(2, 3) = 3, but with
    // only 2 columns the floor becomes 2.
    int minFeatures = Math.min(featureCount, Math.max(2, options.getComponents() + options.getOrthogonalComponents()));
    // The comparison is strict and NaN scores never pass. With threshold 1.0 and VIP {1.2, 0.8,
    // 1.0, 1.5}, the result is {0, 3}.
    int[] selected = indicesAbove(vip, vipThreshold);
    boolean sufficient = selected.length >= minFeatures;
    // Too few columns passed, so the highest-VIP columns are taken instead. In the example above
    // with a floor of 3 this gives {0, 2, 3}. sufficient stays false to report that the fallback
    // was used.
    if (!sufficient) {
      selected = topIndices(vip, minFeatures);
    }
    // Every column survived, so the base fit is reused rather than refitting. selectedIndices is
    // then the identity, and evaluateSelected still expands through it.
    if (selected.length == featureCount) {
      if (cache) {
        modelCache.put(base.model, baseStats);
      }
      return new Selected(base.model, selected, vip, cache ? vip : null, sufficient);
    }

    // The subset model works in subset column order, so any input passed to it must first go
    // through the same subsetColumns call.
    FitState subset = buildFitState(dataset.subsetColumns(selected), options);
    double[] subsetVip = null;
    if (cache) {
      FeatureStats subsetStats = computeStats(subset);
      modelCache.put(subset.model, subsetStats);
      subsetVip = subsetStats.vipScores();
    }
    // allScores keeps the full-width VIP from the base fit, while the selected scores come from
    // the refit model and are null when caching is off.
    return new Selected(subset.model, selected, vip, subsetVip, sufficient);
  }

  /**
   * Two passes: the first counts matches to size the array exactly, the second fills it. Indices
   * come out in ascending order.
   */
  private static int[] indicesAbove(double[] values, double threshold) {
    int count = 0;
    for (double v : values) {
      if (v > threshold) {
        count++;
      }
    }
    int[] result = new int[count];
    int index = 0;
    for (int i = 0; i < values.length; i++) {
      if (values[i] > threshold) {
        result[index++] = i;
      }
    }
    return result;
  }

  private static int[] topIndices(double[] values, int count) {
    Integer[] order = new Integer[values.length];
    for (int i = 0; i < values.length; i++) {
      order[i] = i;
    }
    // Descending by value, with ties broken by the lower column index, so the choice is
    // deterministic.
    Arrays.sort(order, (a, b) -> {
      int compareValue = Double.compare(values[b], values[a]);
      return compareValue != 0 ? compareValue : Integer.compare(a, b);
    });
    int resultCount = Math.min(count, values.length);
    int[] result = new int[resultCount];
    for (int i = 0; i < resultCount; i++) {
      result[i] = order[i];
    }
    // Re-sorted into ascending column order so subsetColumns keeps the original column order
    // rather than rank order.
    Arrays.sort(result);
    return result;
  }

  static FitState buildFitState(Dataset dataset, ModelOptions options) {
    // raw[0] is read for the width, so at least one sample row is required.
    double[][] raw = dataset.getValues();
    int sampleCount = raw.length;
    int featureCount = raw[0].length;
    // The order of distinct labels fixes the column order of Y, of q, of the coefficients and of
    // every per-class output.
    List<String> classNames = dataset.distinctLabels();
    int classCount = classNames.size();
    double[][] yRaw = oneHot(dataset.getLabels(), classNames);
    // X is centred by column means and divided by the chosen scaling vector. Y is only centred.
    double[] xCenter = MatrixUtils.columnMeans(raw);
    double[] xScale = computeColumnScale(raw, options.getScaling());
    double[][] x = VectorMath.standardize(raw, xCenter, xScale);
    double[] yCenter = VectorMath.columnMeans(yRaw);
    double[][] y = new double[sampleCount][classCount];
    for (int i = 0; i < sampleCount; i++) {
      for (int c = 0; c < classCount; c++) {
        y[i][c] = yRaw[i][c] - yCenter[c];
      }
    }
    // Orthogonal components are capped at one fewer than min(features, samples − 1), leaving room
    // for a predictive component. With 10 samples, 5 features and 3 requested: min(5, 9) − 1 = 4,
    // so 3 are kept. With 3 samples: min(5, 2) − 1 = 1. The count comes only from
    // getOrthogonalComponents, not from the model type.
    int requestedOscillatory = Math.max(0, Math.min(options.getOrthogonalComponents(),
        Math.max(0, Math.min(featureCount, sampleCount - 1) - 1)));
    double[][] oscW = new double[requestedOscillatory][];
    double[][] oscP = new double[requestedOscillatory][];
    double[][] oscScores = new double[sampleCount][requestedOscillatory];
    boolean multiClass = classCount > 2;
    for (int c = 0; c < requestedOscillatory; c++) {
      // The Y-related basis is rebuilt on each pass because x is deflated at the end of every
      // pass.
      double[][] basis = multiClass ? orthonormalize(x, y) : null;
      double[] w;
      if (multiClass) {
        // Gives the first predictive weight of the current x, or null when any step of the
        // iteration degenerates.
        w = powerIteration(x, y);
      } else {
        // For two classes, the weight is X transposed times one centred indicator column,
        // normalised to unit length; a near-zero norm means X carries nothing that relates to Y.
        w = VectorMath.multiplyTranspose(x, VectorMath.highestVarianceColumn(y));
        double wNorm = VectorMath.norm(w);
        if (wNorm < 1e-12) {
          w = null;
        } else {
          VectorMath.scaleInPlace(w, 1.0 / wNorm);
        }
      }
      // Extraction stops early and the arrays are trimmed to the c components found, so
      // nOrthogonal reports only components that actually exist.
      if (w == null || (multiClass && basis.length == 0)) {
        requestedOscillatory = c;
        oscW = takeRows(oscW, c);
        oscP = takeRows(oscP, c);
        oscScores = takeColumns(oscScores, c);
        break;
      }
      // t = Xw is the predictive score, and p = Xᵀt / tᵀt is the matching X loading.
      double[] t = VectorMath.multiply(x, w);
      double[] p = VectorMath.multiplyTranspose(x, t);
      VectorMath.scaleInPlace(p, 1.0 / VectorMath.dot(t, t));
      double[] orthogonal = new double[featureCount];
      if (multiClass) {
        // For several classes, the Y-related part is removed from p by subtracting its projection
        // onto each orthonormal basis vector, one pass per vector.
        System.arraycopy(p, 0, orthogonal, 0, featureCount);
        for (double[] q : basis) {
          double dot = VectorMath.dot(q, orthogonal);
          for (int j = 0; j < featureCount; j++) {
            orthogonal[j] -= dot * q[j];
          }
        }
      } else {
        // For two classes, the component of p along w is removed: w_o = p − (wᵀp / wᵀw)·w.
        double ratio = VectorMath.dot(w, p) / VectorMath.dot(w, w);
        for (int j = 0; j < featureCount; j++) {
          orthogonal[j] = p[j] - ratio * w[j];
        }
      }
      double norm = VectorMath.norm(orthogonal);
      // p is practically parallel to the predictive direction, so no orthogonal variation is left
      // to extract.
      if (norm < 1e-12) {
        requestedOscillatory = c;
        oscW = takeRows(oscW, c);
        oscP = takeRows(oscP, c);
        oscScores = takeColumns(oscScores, c);
        break;
      }
      VectorMath.scaleInPlace(orthogonal, 1.0 / norm);
      // Score and loading for the unit orthogonal weight, computed by the same regression as t and
      // p above.
      double[] score = VectorMath.multiply(x, orthogonal);
      double scoreDot = VectorMath.dot(score, score);
      double[] loading = VectorMath.multiplyTranspose(x, score);
      VectorMath.scaleInPlace(loading, 1.0 / scoreDot);
      for (int i = 0; i < sampleCount; i++) {
        oscScores[i][c] = score[i];
      }
      oscW[c] = orthogonal;
      oscP[c] = loading;
      // x is deflated in place, so later passes and the predictive stage see X with this
      // orthogonal variation removed.
      for (int i = 0; i < sampleCount; i++) {
        double s = score[i];
        double[] row = x[i];
        for (int j = 0; j < featureCount; j++) {
          row[j] -= s * loading[j];
        }
      }
    }
    // Snapshots taken after filtering. y is never deflated in the orthogonal stage, so yAfterOsc
    // is simply the centred Y. Both are later used for the sign check and the correlation
    // statistics.
    double[][] xAfterOsc = MatrixUtils.copyMatrix(x);
    double[][] yAfterOsc = MatrixUtils.copyMatrix(y);

    // Between 1 and min(features, samples − 1) predictive components. With a single sample,
    // min(features, 0) = 0 is lifted to 1.
    int requestedPredictive = Math.max(1, Math.min(options.getComponents(),
        Math.min(featureCount, sampleCount - 1)));
    // Working copies that are deflated after each component, leaving the filtered x and y
    // untouched.
    double[][] activeX = MatrixUtils.copyMatrix(x);
    double[][] activeY = MatrixUtils.copyMatrix(y);
    double[][] fullTScores = new double[requestedPredictive][];
    double[][] fullWWeights = new double[requestedPredictive][];
    double[][] fullPLoadings = new double[requestedPredictive][];
    double[][] fullQLoadings = new double[requestedPredictive][];
    int predictiveComponents = 0;
    double firstScoreVariance = 0.0;
    for (int k = 0; k < requestedPredictive; k++) {
      // Starts from the Y column with the highest variance.
      double[] u = VectorMath.highestVarianceColumn(activeY);
      double[] w = null;
      double[] t = null;
      double[] tOld = new double[sampleCount];
      boolean failed = false;
      // One iteration does w = Xᵀu normalised, t = Xw, q = Yᵀt / tᵀt and u = Yq / qᵀq. It stops
      // after 200 rounds, and the last iterate is kept even if it has not converged.
      for (int iteration = 0; iteration < 200; iteration++) {
        w = VectorMath.multiplyTranspose(activeX, u);
        double wnorm = VectorMath.norm(w);
        if (wnorm < 1e-12 || !Double.isFinite(wnorm)) {
          failed = true;
          break;
        }
        VectorMath.scaleInPlace(w, 1.0 / wnorm);
        t = VectorMath.multiply(activeX, w);
        double tss = VectorMath.dot(t, t);
        if (tss < 1e-300 || !Double.isFinite(tss)) {
          failed = true;
          break;
        }
        double[] qIt = VectorMath.multiplyTranspose(activeY, t);
        VectorMath.scaleInPlace(qIt, 1.0 / tss);
        double qss = VectorMath.dot(qIt, qIt);
        if (qss < 1e-300 || !Double.isFinite(qss)) {
          failed = true;
          break;
        }
        u = VectorMath.multiply(activeY, qIt);
        VectorMath.scaleInPlace(u, 1.0 / qss);
        double change = 0.0;
        for (int i = 0; i < sampleCount; i++) {
          double delta = t[i] - tOld[i];
          change += delta * delta;
          tOld[i] = t[i];
        }
        // Converged when the squared change in t drops below 1e-12 of tᵀt. The tiny additive term
        // keeps the bound positive when tᵀt is zero.
        if (change < 1e-12 * (tss + 1e-30)) {
          break;
        }
      }
      // A degenerate step ends extraction but keeps the components found so far.
      if (failed || t == null) {
        break;
      }
      double tNormSquared = VectorMath.dot(t, t);
      // Later components must keep at least 1e-10 of the first component's score sum of squares;
      // weaker ones end extraction.
      if (k == 0) {
        firstScoreVariance = tNormSquared;
      } else if (tNormSquared < 1e-10 * firstScoreVariance || !Double.isFinite(tNormSquared)) {
        break;
      }
      // q and p regress the residual Y and X on t. Both are divided by tᵀt, just as p is in the
      // orthogonal stage.
      double[] qLoading = VectorMath.multiplyTranspose(activeY, t);
      VectorMath.scaleInPlace(qLoading, 1.0 / tNormSquared);
      double[] pLoading = VectorMath.multiplyTranspose(activeX, t);
      VectorMath.scaleInPlace(pLoading, 1.0 / tNormSquared);
      // Stored as copies, component by component.
      fullTScores[k] = t.clone();
      fullWWeights[k] = w.clone();
      fullPLoadings[k] = pLoading.clone();
      fullQLoadings[k] = qLoading.clone();
      // Both X and Y are deflated so the next component explains only what is left.
      for (int i = 0; i < sampleCount; i++) {
        double s = t[i];
        double[] xRow = activeX[i];
        double[] yRow = activeY[i];
        for (int j = 0; j < featureCount; j++) {
          xRow[j] -= s * pLoading[j];
        }
        for (int j = 0; j < classCount; j++) {
          yRow[j] -= s * qLoading[j];
        }
      }
      predictiveComponents = k + 1;
    }
    // If even the first component failed, one all-zero component keeps every matrix sized. Its
    // zero q makes the regression matrix zero.
    if (predictiveComponents < 1) {
      predictiveComponents = 1;
      fullTScores[0] = new double[sampleCount];
      fullWWeights[0] = new double[featureCount];
      fullPLoadings[0] = new double[featureCount];
      fullQLoadings[0] = new double[classCount];
    }
    // Transposed into one row per sample or feature and one column per component, the layout the
    // model and computeStats index.
    double[][] t = new double[sampleCount][predictiveComponents];
    double[][] w = new double[featureCount][predictiveComponents];
    double[][] p = new double[featureCount][predictiveComponents];
    double[][] q = new double[classCount][predictiveComponents];
    for (int k = 0; k < predictiveComponents; k++) {
      for (int i = 0; i < sampleCount; i++) {
        t[i][k] = fullTScores[k][i];
      }
      for (int j = 0; j < featureCount; j++) {
        w[j][k] = fullWWeights[k][j];
        p[j][k] = fullPLoadings[k][j];
      }
      for (int j = 0; j < classCount; j++) {
        q[j][k] = fullQLoadings[k][j];
      }
    }
    // W* lets scores be computed straight from filtered X without deflating step by step.
    double[][] wStar = projectOntoWeights(w, p, predictiveComponents);
    // For two classes, the first component is oriented so its score has a positive dot product
    // with the centred indicator of the second class. t, w, p, W* and q are flipped together, so
    // W*qᵀ, and therefore b, does not change.
    if (classCount == 2 && predictiveComponents >= 1) {
      double check = 0.0;
      for (int i = 0; i < sampleCount; i++) {
        check += t[i][0] * yAfterOsc[i][1];
      }
      if (check < 0.0) {
        for (int i = 0; i < sampleCount; i++) {
          t[i][0] = -t[i][0];
        }
        for (int j = 0; j < featureCount; j++) {
          w[j][0] = -w[j][0];
          p[j][0] = -p[j][0];
          wStar[j][0] = -wStar[j][0];
        }
        for (int c = 0; c < classCount; c++) {
          q[c][0] = -q[c][0];
        }
      }
    }
    // B = W*·Qᵀ, one row per feature and one column per class, in centred and scaled X units.
    double[][] betaPls = new double[featureCount][classCount];
    for (int j = 0; j < featureCount; j++) {
      for (int c = 0; c < classCount; c++) {
        double sum = 0.0;
        for (int a = 0; a < predictiveComponents; a++) {
          sum += wStar[j][a] * q[c][a];
        }
        betaPls[j][c] = sum;
      }
    }

    double[] tVar = new double[predictiveComponents];
    for (int a = 0; a < predictiveComponents; a++) {
      tVar[a] = VectorMath.variance(VectorMath.column(t, a), true);
      // A zero score variance is replaced by 1 so the Hotelling T² division in buildResult stays
      // finite.
      if (tVar[a] <= 0.0) {
        tVar[a] = 1.0;
      }
    }
    // Root mean square of the X residual left after all predictive deflation, taken over every
    // sample × feature cell. buildResult divides DModX by it.
    double residualSd = Math.sqrt(VectorMath.frobeniusNormSquared(activeX) / ((double) sampleCount * featureCount));
    PlsModel model = new PlsModel();
    // Only the model type sets this flag; nOrthogonal depends solely on the requested orthogonal
    // count.
    model.opls = options.getModelType() == ModelType.OPLS_DA;
    model.classNames = classNames;
    model.xCenter = xCenter;
    model.xScale = xScale;
    model.yCenter = yCenter;
    model.b = betaPls;
    model.wStar = wStar;
    model.wOsc = oscW;
    model.pOsc = oscP;
    model.scoreVar = tVar;
    model.residualSd = residualSd;
    model.nPredictive = predictiveComponents;
    model.nOrthogonal = requestedOscillatory;
    // FitState carries the training scores and loadings that computeStats needs and that the model
    // itself does not store.
    FitState fitState = new FitState();
    fitState.model = model;
    fitState.xScores = t;
    fitState.xWeights = w;
    fitState.xLoadings = p;
    fitState.yLoadings = q;
    fitState.xBase = xAfterOsc;
    fitState.yBase = yAfterOsc;
    fitState.orthoScores = oscScores;
    fitState.nPredictive = predictiveComponents;
    fitState.nOrthogonal = requestedOscillatory;
    return fitState;
  }

  private static FeatureStats computeStats(FitState state) {
    int featureCount = state.model.featureCount();
    int predictiveComponents = state.nPredictive;
    int orthogonalComponents = state.nOrthogonal;
    double[][] w = state.xWeights;
    double[][] t = state.xScores;
    double[][] q = state.yLoadings;
    int classCount = q.length;
    double[] predictiveScores = new double[predictiveComponents];
    double[] scoreSS = new double[predictiveComponents];
    double totalPredictiveScore = 0.0;
    // For component a, predictiveScores[a] = |q_a|²·t_aᵀt_a, the Y sum of squares the component
    // accounts for.
    for (int a = 0; a < predictiveComponents; a++) {
      double qSS = 0.0;
      for (int c = 0; c < classCount; c++) {
        qSS += q[c][a] * q[c][a];
      }
      double tAA = 0.0;
      for (int i = 0; i < t.length; i++) {
        tAA += t[i][a] * t[i][a];
      }
      scoreSS[a] = tAA;
      predictiveScores[a] = qSS * tAA;
      totalPredictiveScore += predictiveScores[a];
    }
    double[] vip = new double[featureCount];
    double[] orthogonalVip = null;
    double[] totalVip = null;
    // With orthogonal components, the loading-based split into predictive, orthogonal and total
    // VIP is used.
    if (orthogonalComponents > 0) {
      double[][] partial = computeVipScores(state, predictiveScores, scoreSS);
      vip = partial[0];
      orthogonalVip = partial[1];
      totalVip = partial[2];
    } else if (totalPredictiveScore > 0.0) {
      double[] componentNorms = new double[predictiveComponents];
      for (int a = 0; a < predictiveComponents; a++) {
        double norm = 0.0;
        for (int j = 0; j < featureCount; j++) {
          norm += w[j][a] * w[j][a];
        }
        // A zero weight column gets divisor 1; its terms are zero anyway.
        componentNorms[a] = norm > 0.0 ? Math.sqrt(norm) : 1.0;
      }
      for (int j = 0; j < featureCount; j++) {
        double weighted = 0.0;
        for (int a = 0; a < predictiveComponents; a++) {
          double normalized = w[j][a] / componentNorms[a];
          weighted += normalized * normalized * predictiveScores[a];
        }
        vip[j] = Math.sqrt(featureCount * weighted / totalPredictiveScore);
      }
    }
    // Applies the same sign rule as buildFitState to the first score before it is used for
    // correlations.
    double[] t1 = VectorMath.column(t, 0);
    String modelLabel = null;
    if (classCount == 2 && state.yBase != null) {
      double check = 0.0;
      for (int i = 0; i < t1.length; i++) {
        check += t1[i] * state.yBase[i][1];
      }
      if (check < 0.0) {
        for (int i = 0; i < t1.length; i++) {
          t1[i] = -t1[i];
        }
      }
      // The reference class is the second class in label order, and only for two-class models;
      // otherwise it stays null.
      modelLabel = state.model.classNames.get(1);
    }
    double sT1 = Math.sqrt(VectorMath.variance(t1, true));
    int sampleCount = state.xBase.length;
    double[][] oscScores = state.orthoScores;
    double[][] pOsc = state.model.pOsc;

    double[] r = new double[featureCount];
    double[] rScaled = new double[featureCount];
    double[] xCol = new double[sampleCount];
    for (int j = 0; j < featureCount; j++) {
      double[] x = VectorMath.column(state.xBase, j);
      // Covariance of filtered column j with the first score, divided by n − 1 with a floor of 1
      // for single-sample data. X columns are centred, and deflation by centred scores keeps them
      // centred.
      double cor = VectorMath.dot(x, t1) / Math.max(1, sampleCount - 1);
      // Adding T_o·P_oᵀ back restores the scaled column before orthogonal filtering, so sXj
      // measures the input variation of the column.
      for (int i = 0; i < sampleCount; i++) {
        double value = x[i];
        for (int a = 0; a < orthogonalComponents; a++) {
          value += oscScores[i][a] * pOsc[a][j];
        }
        xCol[i] = value;
      }
      double sXj = Math.sqrt(VectorMath.variance(xCol, true));
      r[j] = cor;
      // Correlation = covariance / (sXj·sT1), set to 0 when either standard deviation is at most
      // 1e-12.
      rScaled[j] = sXj > 1e-12 && sT1 > 1e-12 ? cor / (sXj * sT1) : 0.0;
    }
    return new FeatureStats(vip, orthogonalVip, totalVip, r, rScaled, modelLabel);
  }

  /**
   * Returns {predictive, orthogonal, total} VIP, each built from X loadings p rather than weights
   * w. Each component contributes through an X share (explained X sum of squares) and a Y share
   * (explained Y sum of squares). A feature's portion of a component is p_ja² / |p_a|².
   */
  private static double[][] computeVipScores(FitState state, double[] predictiveScores, double[] scoreSS) {
    int featureCount = state.model.featureCount();
    int predictiveComponents = state.nPredictive;
    int orthogonalComponents = state.nOrthogonal;
    double[][] p = state.xLoadings;
    double[][] pOsc = state.model.pOsc;
    double[][] oscScores = state.orthoScores;
    double[][] y = state.yBase;
    int sampleCount = y.length;
    int classCount = sampleCount > 0 ? y[0].length : 0;

    double[] xPredSS = new double[predictiveComponents];
    double[] predictiveWeight = new double[predictiveComponents];
    double totalPredQ = 0.0;
    double totalPredWeight = 0.0;
    for (int a = 0; a < predictiveComponents; a++) {
      double pNormSq = 0.0;
      for (int j = 0; j < featureCount; j++) {
        pNormSq += p[j][a] * p[j][a];
      }
      xPredSS[a] = pNormSq;
      // X sum of squares explained by predictive component a: t_aᵀt_a·|p_a|².
      predictiveWeight[a] = scoreSS[a] * pNormSq;
      totalPredQ += predictiveWeight[a];
      totalPredWeight += predictiveScores[a];
    }

    double[] oscSS = new double[orthogonalComponents];
    double[] oscXSS = new double[orthogonalComponents];
    double[] oscPreview = new double[orthogonalComponents];
    double totalOscSS = 0.0;
    double totalOscQ = 0.0;
    for (int a = 0; a < orthogonalComponents; a++) {
      double tASS = 0.0;
      for (int i = 0; i < sampleCount; i++) {
        tASS += oscScores[i][a] * oscScores[i][a];
      }
      double pASS = 0.0;
      for (int j = 0; j < featureCount; j++) {
        pASS += pOsc[a][j] * pOsc[a][j];
      }
      oscSS[a] = pASS;
      // For an orthogonal component, the X share is t_oᵀt_o·|p_o|². The Y share is t_oᵀt_o·Σ_c
      // (y_c·t_o / t_oᵀt_o)², the Y sum of squares a regression of centred Y on that score would
      // reach.
      oscXSS[a] = tASS * pASS;
      double yProjectedSS = 0.0;
      if (tASS > 0.0) {
        for (int c = 0; c < classCount; c++) {
          double sum = 0.0;
          for (int i = 0; i < sampleCount; i++) {
            sum += y[i][c] * oscScores[i][a];
          }
          double coeff = sum / tASS;
          yProjectedSS += coeff * coeff;
        }
      }
      oscPreview[a] = tASS * yProjectedSS;
      totalOscSS += oscXSS[a];
      totalOscQ += oscPreview[a];
    }

    // The X and Y totals each include predictive and orthogonal parts, so wPred and wPredQ turn
    // each into a fraction of all variation explained. An empty total gives weight 0 instead of
    // dividing by zero.
    double predictiveShareX = totalPredQ + totalOscSS;
    double predictiveShareQ = totalPredWeight + totalOscQ;
    double wPred = predictiveShareX > 0.0 ? 1.0 / predictiveShareX : 0.0;
    double wPredQ = predictiveShareQ > 0.0 ? 1.0 / predictiveShareQ : 0.0;
    double predictiveSum = totalPredQ * wPred + totalPredWeight * wPredQ;
    double orthogonalSum = totalOscSS * wPred + totalOscQ * wPredQ;
    // The portions p_ja² / |p_a|² sum to 1 over j for each component, so Σ_j of the bracket below
    // equals predictiveSum. Multiplying by J / predictiveSum makes the squared predictive VIPs sum
    // to J. The same holds for the orthogonal VIPs.
    double scalePred = predictiveSum > 0.0 ? featureCount / predictiveSum : 0.0;
    double scaleOrtho = orthogonalSum > 0.0 ? featureCount / orthogonalSum : 0.0;

    double[] predictiveVip = new double[featureCount];
    double[] orthogonalVip = new double[featureCount];
    double[] totalVip = new double[featureCount];
    for (int j = 0; j < featureCount; j++) {
      double predX = 0.0;
      double predScore = 0.0;
      for (int a = 0; a < predictiveComponents; a++) {
        if (xPredSS[a] > 0.0) {
          double frac = p[j][a] * p[j][a] / xPredSS[a];
          predX += frac * predictiveWeight[a];
          predScore += frac * predictiveScores[a];
        }
      }
      double oscX = 0.0;
      double oscScore = 0.0;
      for (int a = 0; a < orthogonalComponents; a++) {
        if (oscSS[a] > 0.0) {
          double frac = pOsc[a][j] * pOsc[a][j] / oscSS[a];
          oscX += frac * oscXSS[a];
          oscScore += frac * oscPreview[a];
        }
      }
      predictiveVip[j] = Math.sqrt(scalePred * (predX * wPred + predScore * wPredQ));
      orthogonalVip[j] = Math.sqrt(scaleOrtho * (oscX * wPred + oscScore * wPredQ));
      // When both totals are positive, the X and Y fractions summed over all features are 1 + 1 =
      // 2, so the factor 0.5·J also makes the squared total VIPs sum to J.
      totalVip[j] = Math.sqrt(0.5 * featureCount * ((predX + oscX) * wPred + (predScore + oscScore) * wPredQ));
    }
    return new double[][] { predictiveVip, orthogonalVip, totalVip };
  }

  /**
   * Folds the orthogonal filter into the coefficients so they act on centred, scaled X directly.
   * For one component, x₁ = x − (x·w_o)p_o, so x₁·b = x·(b − w_o(p_o·b)). Applying the components
   * from last to first gives the same result for several of them.
   */
  static double[][] coefficients(PlsModel model) {
    int featureCount = model.featureCount();
    int classCount = model.classCount();
    int orth = model.nOrthogonal;
    double[][] result = new double[featureCount][classCount];
    double[] tmp = new double[featureCount];
    for (int c = 0; c < classCount; c++) {
      for (int j = 0; j < featureCount; j++) {
        tmp[j] = model.b[j][c];
      }
      for (int a = orth - 1; a >= 0; a--) {
        double[] wOsc = (model.wOsc != null && a < model.wOsc.length) ? model.wOsc[a] : null;
        double[] pOsc = (model.pOsc != null && a < model.pOsc.length) ? model.pOsc[a] : null;
        // A component without stored vectors is skipped rather than failing.
        if (wOsc == null || pOsc == null) {
          continue;
        }
        double tw = 0.0;
        for (int j = 0; j < featureCount; j++) {
          tw += pOsc[j] * tmp[j];
        }
        for (int j = 0; j < featureCount; j++) {
          tmp[j] -= wOsc[j] * tw;
        }
      }
      for (int j = 0; j < featureCount; j++) {
        result[j][c] = tmp[j];
      }
    }
    return result;
  }

  public static PlsFitResult evaluate(PlsModel model, Dataset dataset, ModelOptions options) {
    // Q2 comes from a fresh cross-validation on the dataset with these options, independent of the
    // model passed in.
    PlsFitResult result = buildResult(model, dataset);
    result.q2 = crossValidatedQ2(dataset, options);
    result.vipThreshold = options.getVipThreshold();
    return result;
  }

  public static PlsFitResult evaluateSelected(Selected selected, Dataset dataset, ModelOptions options) {
    int[] selectedIndices = selected.selectedIndices();
    // Null indices mean selection was off, so the model uses every column.
    if (selectedIndices == null) {
      PlsFitResult unselected = evaluate(selected.model(), dataset, options);
      unselected.sufficientSelection = selected.sufficientSelection();
      return unselected;
    }

    int featureCount = dataset.featureCount();
    Dataset active = dataset.subsetColumns(selectedIndices);
    // The model was fit on the kept columns, so scores and statistics are computed on the reduced
    // dataset.
    PlsFitResult reduced = buildResult(selected.model(), active);
    // Q2 uses the full dataset because every fold repeats the selection on its own training rows.
    reduced.q2 = crossValidatedQ2(dataset, options);
    // Per-feature outputs are widened back to the full column count, with zeros in dropped
    // columns.
    reduced.pLoadings = expandRowsToFull(reduced.pLoadings, selectedIndices, featureCount);
    reduced.orthogonalLoadings = expandRowsToFull(reduced.orthogonalLoadings, selectedIndices, featureCount);
    reduced.vip = expandToFull(reduced.vip, selectedIndices, featureCount);
    reduced.orthogonalVip = expandToFull(reduced.orthogonalVip, selectedIndices, featureCount);
    reduced.totalVip = expandToFull(reduced.totalVip, selectedIndices, featureCount);
    reduced.twoClassCoefficients = expandToFull(reduced.twoClassCoefficients, selectedIndices, featureCount);
    reduced.regressionMatrix = expandRowsToFull(reduced.regressionMatrix, selectedIndices, featureCount);
    reduced.pCov = expandToFull(reduced.pCov, selectedIndices, featureCount);
    reduced.pCorr = expandToFull(reduced.pCorr, selectedIndices, featureCount);
    reduced.keptFeatures = selectedIndices.clone();
    reduced.vipThreshold = options.getVipThreshold();
    // fullVip is the VIP of the all-column base fit, the ranking the selection was made from.
    reduced.fullVip = selected.allScores() != null ? selected.allScores().clone() : null;
    reduced.sufficientSelection = selected.sufficientSelection();
    return reduced;
  }

  private static double[] expandToFull(double[] selectedValues, int[] selectedIndices, int featureCount) {
    if (selectedValues == null) {
      return null;
    }
    double[] full = new double[featureCount];
    // Values land at their original column positions. Copying stops at the shorter of the two
    // arrays.
    for (int i = 0; i < selectedIndices.length && i < selectedValues.length; i++) {
      full[selectedIndices[i]] = selectedValues[i];
    }
    return full;
  }

  private static double[][] expandRowsToFull(double[][] selectedValues, int[] selectedIndices, int featureCount) {
    if (selectedValues == null) {
      return null;
    }
    // The output width is the longest non-null row; null rows leave zero rows behind.
    int componentCount = 0;
    for (double[] row : selectedValues) {
      if (row != null) {
        componentCount = Math.max(componentCount, row.length);
      }
    }
    double[][] full = new double[featureCount][componentCount];
    for (int i = 0; i < selectedIndices.length && i < selectedValues.length; i++) {
      if (selectedValues[i] != null) {
        System.arraycopy(selectedValues[i], 0, full[selectedIndices[i]], 0, selectedValues[i].length);
      }
    }
    return full;
  }

  private static PlsFitResult buildResult(PlsModel model, Dataset dataset) {
    PlsFitResult result = new PlsFitResult();
    double[][] raw = dataset.getValues();
    int sampleCount = raw.length;
    int featureCount = model.featureCount();
    int classCount = model.classCount();
    int predictiveComponents = model.nPredictive;
    int orthogonalComponents = model.nOrthogonal;
    List<String> classNames = model.classNames;
    result.classNames = classNames;
    result.predictiveComponents = predictiveComponents;
    result.orthogonalComponents = orthogonalComponents;

    double[][] probabilities = model.predict(raw);
    double[][] predictiveScores = model.projectScores(raw);
    // Recomputed by the same sequential filtering that was used in training, so new samples get
    // comparable orthogonal scores.
    double[][] orthogonalScores = computeOrthoScores(model, raw);

    // Raw model predictions.
    result.predictions = probabilities;

    // Predictive scores.
    result.xScores = predictiveScores;

    // Orthogonal scores, only when the model has orthogonal components.
    result.orthogonalScores = orthogonalComponents > 0 ? orthogonalScores : null;

    // P-loadings: regress scaled X onto each predictive score.
    double[][] fMat = new double[sampleCount][featureCount];
    // Each row is mapped through the model into the space whose columns are regressed on the
    // predictive scores below.
    for (int i = 0; i < sampleCount; i++) {
      fMat[i] = model.scaledFiltered(raw[i]);
    }
    double[][] pMat = new double[featureCount][predictiveComponents];
    // p_ja = f_j·t_a / t_aᵀt_a. A score column with practically zero norm uses divisor 1, leaving
    // the near-zero dot products unchanged.
    for (int a = 0; a < predictiveComponents; a++) {
      double[] ta = VectorMath.column(predictiveScores, a);
      double taa = VectorMath.dot(ta, ta);
      if (taa < 1e-300) {
        taa = 1.0;
      }
      for (int j = 0; j < featureCount; j++) {
        double dot = 0.0;
        for (int i = 0; i < sampleCount; i++) {
          dot += fMat[i][j] * ta[i];
        }
        pMat[j][a] = dot / taa;
      }
    }
    result.pLoadings = pMat;

    // Orthogonal loadings, one column per orthogonal component.
    if (orthogonalComponents > 0 && model.pOsc != null) {
      // pOsc is stored one component per row; here it is transposed to one row per feature.
      double[][] wOscT = new double[featureCount][orthogonalComponents];
      for (int a = 0; a < orthogonalComponents; a++) {
        double[] row = model.pOsc[a];
        if (row != null) {
          for (int j = 0; j < featureCount && j < row.length; j++) {
            wOscT[j][a] = row[j];
          }
        }
      }
      result.orthogonalLoadings = wOscT;
    }

    // Class probabilities, predicted and actual class indices.
    double[][] yProbs = new double[sampleCount][classCount];
    int[] predictedClass = new int[sampleCount];
    int[] actualClass = new int[sampleCount];
    String[] labels = dataset.getLabels();
    for (int i = 0; i < sampleCount; i++) {
      // Class probabilities are a softmax of the raw predictions. The predicted class is the
      // argmax of the raw values, which is the same class because softmax keeps the order.
      yProbs[i] = softmax(probabilities[i]);
      predictedClass[i] = PlsModel.argmax(probabilities[i]);
      // -1 marks a sample with no labels or with a label outside the model's classes; metrics and
      // ROC skip such samples.
      actualClass[i] = labels == null ? -1 : classNames.indexOf(labels[i]);
    }
    result.classProbabilities = yProbs;
    result.predictedClasses = predictedClass;
    result.actualClasses = actualClass;

    // VIP and feature stats: use cached stats.
    FeatureStats cached = modelCache.get(model);
    result.vip = cached != null ? cached.vipScores() : null;
    result.orthogonalVip = cached != null ? cached.orthogonalVip() : null;
    result.totalVip = cached != null ? cached.totalVip() : null;
    result.pCov = cached != null ? cached.pCov() : null;
    result.pCorr = cached != null ? cached.pCorr() : null;
    result.referenceClass = cached != null ? cached.referenceClass() : null;
    result.regressionMatrix = coefficients(model);
    // Column 1 belongs to the second class, the one named by referenceClass.
    result.twoClassCoefficients = classCount == 2 ? VectorMath.column(result.regressionMatrix, 1) : null;

    // Accuracy, confusion matrix and ROC.
    computeClassMetrics(result, classCount);
    computeRocStats(result, probabilities, actualClass, classCount);

    // The denominator is the total sum of squares of the scaled, unfiltered X; a zero total is
    // replaced by 1.
    double xFrobSq = VectorMath.frobeniusNormSquared(VectorMath.standardize(raw, model.xCenter, model.xScale));
    if (xFrobSq <= 0.0) {
      xFrobSq = 1.0;
    }
    double orthoExplained = 0.0;
    // Explained X sum of squares per component is tᵀt·|p|², for orthogonal components and
    // predictive components alike.
    for (int a = 0; a < orthogonalComponents; a++) {
      double[] col = VectorMath.column(orthogonalScores, a);
      orthoExplained += VectorMath.dot(col, col) * MatrixUtils.sumOfSquares(model.pOsc[a]);
    }
    double predictiveExplained = 0.0;
    for (int a = 0; a < predictiveComponents; a++) {
      double[] t = VectorMath.column(predictiveScores, a);
      double[] p = VectorMath.column(pMat, a);
      predictiveExplained += VectorMath.dot(t, t) * VectorMath.dot(p, p);
    }
    result.r2XPredictive = predictiveExplained / xFrobSq;
    result.r2XOrthogonal = orthoExplained / xFrobSq;
    result.r2X = result.r2XPredictive + result.r2XOrthogonal;
    // R²Y compares the one-hot truth with the raw predictions, not the softmax probabilities,
    // against the per-class mean.
    double[][] yTrueMatrix = oneHot(labels, classNames);
    double[] yMeans = VectorMath.columnMeans(yTrueMatrix);
    double totalSS = 0.0;
    double residualSS = 0.0;
    for (int i = 0; i < sampleCount; i++) {
      for (int c = 0; c < classCount; c++) {
        double dev = yTrueMatrix[i][c] - yMeans[c];
        totalSS += dev * dev;
        double resid = yTrueMatrix[i][c] - probabilities[i][c];
        residualSS += resid * resid;
      }
    }
    result.r2Y = totalSS > 0.0 ? 1.0 - residualSS / totalSS : 0.0;

    double[] hotellingPerSample = new double[sampleCount];
    // T² = Σ_a t_ia² / var(t_a), using the training score variances stored in the model.
    for (int i = 0; i < sampleCount; i++) {
      double s = 0.0;
      for (int a = 0; a < predictiveComponents; a++) {
        s += predictiveScores[i][a] * predictiveScores[i][a] / model.scoreVar[a];
      }
      hotellingPerSample[i] = s;
    }
    result.hotellingT2 = hotellingPerSample;
    // The limit is the 95% chi-square quantile with one degree of freedom per predictive
    // component; for 2 components it is about 5.99.
    result.hotellingT2Limit = StatDistributions.chiSquareQuantile(0.95, Math.max(1, predictiveComponents));

    // The residual is taken after predictive reconstruction, as an RMS over J − A degrees of
    // freedom with a floor of 1, and divided by the training residualSd. With J = 10 and A = 2:
    // effDof = 8, and the limit is sqrt(15.51/8) ≈ 1.39.
    int effDof = Math.max(1, featureCount - predictiveComponents);
    double sd = model.residualSd > 1e-12 ? model.residualSd : 1.0;
    double[] qPerSample = new double[sampleCount];
    for (int i = 0; i < sampleCount; i++) {
      double ssq = 0.0;
      for (int j = 0; j < featureCount; j++) {
        double fitted = 0.0;
        for (int a = 0; a < predictiveComponents; a++) {
          fitted += predictiveScores[i][a] * pMat[j][a];
        }
        double resj = fMat[i][j] - fitted;
        ssq += resj * resj;
      }
      qPerSample[i] = Math.sqrt(ssq / effDof) / sd;
    }
    result.dModX = qPerSample;
    result.dModXLimit = Math.sqrt(StatDistributions.chiSquareQuantile(0.95, effDof) / effDof);
    return result;
  }

  public static double crossValidatedQ2(Dataset dataset, ModelOptions options) {
    List<String> classNames = dataset.distinctLabels();
    int classCount = classNames.size();
    if (classCount == 0) {
      return Double.NaN;
    }
    int sampleCount = dataset.sampleCount();
    double[][] yMatrix = oneHot(dataset.getLabels(), classNames);
    // At least 2 folds and at most one per sample. For example, 7 requested folds with 5 samples
    // give 5.
    int folds = Math.max(2, Math.min(options.getCvFolds(), sampleCount));
    int[] assignments = stratifiedFolds(dataset.getLabels(), classNames, folds, options.getRandomSeed());
    double[][] predicted = new double[sampleCount][classCount];
    boolean[] seen = new boolean[sampleCount];
    for (int fold = 0; fold < folds; fold++) {
      int testCount = 0;
      for (int i = 0; i < sampleCount; i++) {
        if (assignments[i] == fold) {
          testCount++;
        }
      }
      // A fold with no test rows, or with every sample, leaves nothing to train on or to predict,
      // so it is skipped.
      if (testCount == 0 || testCount == sampleCount) {
        continue;
      }
      int[] trainRows = new int[sampleCount - testCount];
      int[] testRows = new int[testCount];
      int ti = 0;
      int vi = 0;
      for (int i = 0; i < sampleCount; i++) {
        if (assignments[i] == fold) {
          testRows[vi++] = i;
        } else {
          trainRows[ti++] = i;
        }
      }
      // Selection runs again on the training rows only, with caching off, so the kept columns
      // never depend on the held-out rows.
      Selected fitted = selectFeaturesImpl(dataset.subsetRows(trainRows), options, false);
      PlsModel foldModel = fitted.model();
      Dataset testDataset = dataset.subsetRows(testRows);
      double[][] foldProbs = foldModel.predict(fitted.selectedIndices() != null
          ? testDataset.subsetColumns(fitted.selectedIndices()).getValues()
          : testDataset.getValues());
      // Maps class order in the full dataset to the fold model's order. A class missing from the
      // fold's training rows maps to -1 and gets prediction 0.
      int[] mapping = new int[classCount];
      List<String> modelNames = foldModel.classNames;
      for (int c = 0; c < classCount; c++) {
        mapping[c] = modelNames.indexOf(classNames.get(c));
      }
      for (int i = 0; i < testRows.length; i++) {
        int row = testRows[i];
        for (int c = 0; c < classCount; c++) {
          predicted[row][c] = mapping[c] >= 0 ? foldProbs[i][mapping[c]] : 0.0;
        }
        seen[row] = true;
      }
    }

    // Means use every sample, but only samples that were actually predicted add to TSS and PRESS.
    double[] yMean = VectorMath.columnMeans(yMatrix);
    double totalSS = 0.0;
    double pressSS = 0.0;
    for (int i = 0; i < sampleCount; i++) {
      if (!seen[i]) {
        continue;
      }
      for (int c = 0; c < classCount; c++) {
        double dev = yMatrix[i][c] - yMean[c];
        totalSS += dev * dev;
        double err = yMatrix[i][c] - predicted[i][c];
        pressSS += err * err;
      }
    }
    // Q2 = 1 − PRESS/TSS, or NaN when no predicted sample varies.
    return totalSS > 0.0 ? 1.0 - pressSS / totalSS : Double.NaN;
  }

  /**
   * Same selection and R² formula as the cross-validation, but scored in-sample. A zero total
   * gives 0 here rather than NaN.
   */
  static double trainingR2(Dataset dataset, ModelOptions options) {
    List<String> classNames = dataset.distinctLabels();
    int classCount = classNames.size();
    Selected fitted = selectFeaturesImpl(dataset, options, false);
    PlsModel model = fitted.model();
    double[][] probabilities = model.predict(fitted.selectedIndices() != null
        ? dataset.subsetColumns(fitted.selectedIndices()).getValues()
        : dataset.getValues());
    double[][] yMatrix = oneHot(dataset.getLabels(), classNames);
    double[] yMean = VectorMath.columnMeans(yMatrix);
    double totalSS = 0.0;
    double residualSS = 0.0;
    for (int i = 0; i < yMatrix.length; i++) {
      for (int c = 0; c < classCount; c++) {
        double dev = yMatrix[i][c] - yMean[c];
        totalSS += dev * dev;
        double resid = yMatrix[i][c] - probabilities[i][c];
        residualSS += resid * resid;
      }
    }
    return totalSS > 0.0 ? 1.0 - residualSS / totalSS : 0.0;
  }

  /**
   * A label outside classNames leaves an all-zero row; null labels give an empty matrix.
   */
  static double[][] oneHot(String[] labels, List<String> classNames) {
    int n = labels == null ? 0 : labels.length;
    double[][] out = new double[n][classNames.size()];
    for (int i = 0; i < n; i++) {
      int c = classNames.indexOf(labels[i]);
      if (c >= 0) {
        out[i][c] = 1.0;
      }
    }
    return out;
  }

  static double[] computeColumnScale(double[][] x, Scaling scaling) {
    return PcaEngine.scalingVector(x, scaling);
  }

  /**
   * Returns W·(PᵀW)⁺, where g[a][b] = p_a·w_b is the component-by-component Gram matrix.
   */
  private static double[][] projectOntoWeights(double[][] w, double[][] p, int predictiveComponents) {
    int featureCount = w.length;
    DMatrixRMaj g = new DMatrixRMaj(predictiveComponents, predictiveComponents);
    for (int a = 0; a < predictiveComponents; a++) {
      for (int b = 0; b < predictiveComponents; b++) {
        double sum = 0.0;
        for (int j = 0; j < featureCount; j++) {
          sum += p[j][a] * w[j][b];
        }
        g.set(a, b, sum);
      }
    }
    DMatrixRMaj gInverse = MatrixUtils.pseudoInverseSanitized(g);
    double[][] out = new double[featureCount][predictiveComponents];
    for (int j = 0; j < featureCount; j++) {
      for (int a = 0; a < predictiveComponents; a++) {
        double sum = 0.0;
        for (int b = 0; b < predictiveComponents; b++) {
          sum += w[j][b] * gInverse.get(b, a);
        }
        out[j][a] = sum;
      }
    }
    return out;
  }

  private static double[][] computeOrthoScores(PlsModel model, double[][] raw) {
    int sampleCount = raw.length;
    int featureCount = model.featureCount();
    int orthogonalComponents = model.nOrthogonal;
    double[][] orthogonalScores = new double[sampleCount][orthogonalComponents];
    for (int i = 0; i < sampleCount; i++) {
      double[] residual = new double[featureCount];
      // New samples are centred and scaled with the training vectors. Each orthogonal score is
      // then taken and removed in turn, mirroring the deflation in buildFitState.
      for (int j = 0; j < featureCount; j++) {
        residual[j] = (raw[i][j] - model.xCenter[j]) / model.xScale[j];
      }
      for (int a = 0; a < orthogonalComponents; a++) {
        double[] wo = model.wOsc[a];
        double[] po = model.pOsc[a];
        double score = 0.0;
        for (int j = 0; j < featureCount; j++) {
          score += residual[j] * wo[j];
        }
        orthogonalScores[i][a] = score;
        for (int j = 0; j < featureCount; j++) {
          residual[j] -= score * po[j];
        }
      }
    }
    return orthogonalScores;
  }

  /** Confusion matrix, accuracy, and per-class sensitivity, specificity, precision and F1. */
  private static void computeClassMetrics(PlsFitResult result, int classCount) {
    int n = result.predictedClasses.length;
    int[][] cm = new int[classCount][classCount];
    // corr counts the samples whose actual and predicted indices are both valid. Accuracy is the
    // diagonal count divided by that number, or NaN when it is zero.
    int corr = 0;
    for (int i = 0; i < n; i++) {
      int actual = result.actualClasses[i];
      int predicted = result.predictedClasses[i];
      if (actual >= 0 && actual < classCount && predicted >= 0 && predicted < classCount) {
        cm[actual][predicted]++;
        corr++;
      }
    }
    result.confusionMatrix = cm;
    int matchedRows = 0;
    for (int c = 0; c < classCount; c++) {
      matchedRows += cm[c][c];
    }
    result.accuracy = corr > 0 ? (double) matchedRows / corr : Double.NaN;

    double[] sensitivity = new double[classCount];
    double[] specificity = new double[classCount];
    double[] precision = new double[classCount];
    double[] f1 = new double[classCount];
    double balancedAcc = 0.0;
    for (int c = 0; c < classCount; c++) {
      int tp = cm[c][c];
      int fn = 0;
      int fp = 0;
      int tn = 0;
      for (int k = 0; k < classCount; k++) {
        if (k == c) {
          continue;
        }
        fn += cm[c][k];
        fp += cm[k][c];
      }
      // True negatives are every cell outside row c and column c.
      for (int a = 0; a < classCount; a++) {
        for (int b = 0; b < classCount; b++) {
          if (a == c || b == c) {
            continue;
          }
          tn += cm[a][b];
        }
      }
      sensitivity[c] = tp + fn > 0 ? (double) tp / (tp + fn) : Double.NaN;
      specificity[c] = tn + fp > 0 ? (double) tn / (tn + fp) : Double.NaN;
      precision[c] = tp + fp > 0 ? (double) tp / (tp + fp) : Double.NaN;
      double pr = precision[c];
      double sn = sensitivity[c];
      // F1 is the harmonic mean of precision and sensitivity; it is NaN if either is undefined or
      // both are zero.
      f1[c] = Double.isFinite(pr) && Double.isFinite(sn) && pr + sn > 0 ? 2.0 * pr * sn / (pr + sn) : Double.NaN;
      if (Double.isFinite(sensitivity[c])) {
        balancedAcc += sensitivity[c];
      }
    }
    result.classSensitivity = sensitivity;
    result.classSpecificity = specificity;
    result.classPrecision = precision;
    result.classF1 = f1;
    // NaN sensitivities add nothing to the sum, but the divisor is still the full class count.
    result.balancedAccuracy = classCount > 0 ? balancedAcc / classCount : Double.NaN;
  }

  private static void computeRocStats(PlsFitResult result, double[][] probabilities, int[] actualClass, int classCount) {
    double[][][] rocCurves = new double[classCount][][];
    double[] aucValues = new double[classCount];
    double meanAuc = 0.0;
    int aucCount = 0;
    // One-vs-rest for each class, scored with the raw predictions. Samples without a valid actual
    // class are dropped before the curve is built.
    for (int c = 0; c < classCount; c++) {
      double[] scores = new double[probabilities.length];
      boolean[] positives = new boolean[probabilities.length];
      int validCount = 0;
      for (int i = 0; i < probabilities.length; i++) {
        if (actualClass[i] >= 0) {
          scores[validCount] = probabilities[i][c];
          positives[validCount] = actualClass[i] == c;
          validCount++;
        }
      }
      double[] s = new double[validCount];
      boolean[] p = new boolean[validCount];
      System.arraycopy(scores, 0, s, 0, validCount);
      System.arraycopy(positives, 0, p, 0, validCount);
      double[] auc = new double[1];
      rocCurves[c] = computeRoc(s, p, auc);
      aucValues[c] = auc[0];
      if (Double.isFinite(aucValues[c])) {
        meanAuc += aucValues[c];
        aucCount++;
      }
    }
    result.rocCurves = rocCurves;
    result.classAuc = aucValues;
    // The mean AUC covers only classes whose AUC is finite.
    result.meanAuc = aucCount > 0 ? meanAuc / aucCount : Double.NaN;
  }

  private static double[][] computeRoc(double[] scores, boolean[] positives, double[] outAreaUnderCurve) {
    int n = scores.length;
    int positiveCount = 0;
    for (int i = 0; i < n; i++) {
      if (positives[i]) {
        positiveCount++;
      }
    }
    int negativeCount = n - positiveCount;
    // Without both positives and negatives there is no curve, so AUC is NaN and the diagonal is
    // returned.
    if (positiveCount == 0 || negativeCount == 0) {
      outAreaUnderCurve[0] = Double.NaN;
      return new double[][] { { 0, 0 }, { 1, 1 } };
    }
    Integer[] order = new Integer[n];
    for (int i = 0; i < n; i++) {
      order[i] = i;
    }
    // Arrays.sort on objects is stable, so equal scores keep their input order and each sample
    // adds its own step.
    Arrays.sort(order, (a, b) -> Double.compare(scores[b], scores[a]));
    double[][] roc = new double[n + 1][2];
    int tp = 0;
    int fp = 0;
    roc[0][0] = 0;
    roc[0][1] = 0;
    for (int i = 0; i < n; i++) {
      if (positives[order[i]]) {
        tp++;
      } else {
        fp++;
      }
      roc[i + 1][0] = (double) fp / negativeCount;  // 1 - spec
      roc[i + 1][1] = (double) tp / positiveCount;  // sens
    }
    // Trapezoid rule. For scores 0.9 (positive), 0.8 (negative) and 0.7 (positive), the points are
    // (0,0), (0,0.5), (1,0.5), (1,1), which gives AUC 0.5.
    double auc = 0.0;
    for (int i = 1; i < roc.length; i++) {
      auc += (roc[i][0] - roc[i - 1][0]) * ((roc[i][1] + roc[i - 1][1]) / 2.0);
    }
    outAreaUnderCurve[0] = auc;
    return roc;
  }

  private static double[] softmax(double[] logits) {
    // The maximum is subtracted before exponentiation so large values cannot overflow.
    double max = Double.NEGATIVE_INFINITY;
    for (double v : logits) {
      if (v > max) {
        max = v;
      }
    }
    double sum = 0.0;
    double[] out = new double[logits.length];
    for (int i = 0; i < logits.length; i++) {
      out[i] = Math.exp(logits[i] - max);
      sum += out[i];
    }
    // A zero or non-finite sum falls back to equal probabilities.
    if (sum <= 0.0 || !Double.isFinite(sum)) {
      Arrays.fill(out, 1.0 / logits.length);
      return out;
    }
    for (int i = 0; i < logits.length; i++) {
      out[i] /= sum;
    }
    return out;
  }

  public static int[] stratifiedFolds(String[] labels, List<String> classNames, int folds, long seed) {
    int n = labels.length;
    int[] assignments = new int[n];
    Random random = new Random(seed);
    // Within each class, indices are shuffled with one generator shared across classes and then
    // dealt out round-robin. A class of 5 with 3 folds fills folds 0, 1, 2, 0, 1, and the same
    // seed gives the same assignment. Labels outside classNames stay in fold 0.
    for (String className : classNames) {
      List<Integer> indices = new ArrayList<>();
      for (int i = 0; i < n; i++) {
        if (className.equals(labels[i])) {
          indices.add(i);
        }
      }
      Collections.shuffle(indices, random);
      for (int i = 0; i < indices.size(); i++) {
        assignments[indices.get(i)] = i % folds;
      }
    }
    return assignments;
  }

  static double[][] orthonormalize(double[][] matrix, double[][] yMatrix) {
    int classCount = yMatrix[0].length;
    List<double[]> q = new ArrayList<>();
    for (int c = 0; c < classCount; c++) {
      // One candidate direction Xᵀy_c per class; a near-zero or non-finite candidate is dropped.
      double[] direction = VectorMath.multiplyTranspose(matrix, VectorMath.column(yMatrix, c));
      double norm = VectorMath.norm(direction);
      if (norm < 1e-12 || !Double.isFinite(norm)) {
        continue;
      }
      // Gram-Schmidt runs twice to remove rounding left after the first pass.
      for (int pass = 0; pass < 2; pass++) {
        for (double[] basisVector : q) {
          double dot = VectorMath.dot(basisVector, direction);
          for (int j = 0; j < direction.length; j++) {
            direction[j] -= dot * basisVector[j];
          }
        }
      }
      double residualNorm = VectorMath.norm(direction);
      // A candidate that keeps less than 1e-8 of its length lies in the span already found. With
      // centred one-hot Y and every label known, the candidates sum to zero, so at most classCount
      // − 1 of them survive.
      if (residualNorm < 1e-08 * norm) {
        continue;
      }
      VectorMath.scaleInPlace(direction, 1.0 / residualNorm);
      q.add(direction);
    }
    return q.toArray(new double[0][]);
  }

  /**
   * The same alternating iteration as the predictive loop in buildFitState. It returns only the
   * first unit weight, or null on any degenerate step.
   */
  static double[] powerIteration(double[][] matrix, double[][] yMatrix) {
    int sampleCount = matrix.length;
    double[] u = VectorMath.highestVarianceColumn(yMatrix);
    double[] w = null;
    double[] tOld = new double[sampleCount];
    for (int iteration = 0; iteration < 200; iteration++) {
      w = VectorMath.multiplyTranspose(matrix, u);
      double wnorm = VectorMath.norm(w);
      if (wnorm < 1e-12 || !Double.isFinite(wnorm)) {
        return null;
      }
      VectorMath.scaleInPlace(w, 1.0 / wnorm);
      double[] t = VectorMath.multiply(matrix, w);
      double tss = VectorMath.dot(t, t);
      if (tss < 1e-300 || !Double.isFinite(tss)) {
        return null;
      }
      double[] qIt = VectorMath.multiplyTranspose(yMatrix, t);
      VectorMath.scaleInPlace(qIt, 1.0 / tss);
      double qss = VectorMath.dot(qIt, qIt);
      if (qss < 1e-300 || !Double.isFinite(qss)) {
        return null;
      }
      u = VectorMath.multiply(yMatrix, qIt);
      VectorMath.scaleInPlace(u, 1.0 / qss);
      double change = 0.0;
      for (int i = 0; i < sampleCount; i++) {
        double diff = t[i] - tOld[i];
        change += diff * diff;
        tOld[i] = t[i];
      }
      if (change < 1e-12 * (tss + 1e-30)) {
        break;
      }
    }
    return w;
  }

  /**
   * Keeps the first rowCount rows; the rows themselves are shared, not copied.
   */
  private static double[][] takeRows(double[][] matrix, int rowCount) {
    double[][] sub = new double[rowCount][];
    System.arraycopy(matrix, 0, sub, 0, rowCount);
    return sub;
  }

  /**
   * Copies the first colCount columns of every row into new arrays.
   */
  private static double[][] takeColumns(double[][] matrix, int colCount) {
    double[][] sub = new double[matrix.length][colCount];
    for (int i = 0; i < matrix.length; i++) {
      System.arraycopy(matrix[i], 0, sub[i], 0, colCount);
    }
    return sub;
  }

  /**
   * Per-feature statistics kept for one model. orthogonalVip and totalVip are null when the model
   * has no orthogonal components, and referenceClass is null unless there are two classes.
   */
  private record FeatureStats(double[] vipScores, double[] orthogonalVip, double[] totalVip,
                               double[] pCov, double[] pCorr, String referenceClass) {
  }

  /**
   * Result of feature selection. selectedIndices and allScores are null when selection is off.
   * selectedScores is the VIP of the returned model and is null when caching was off.
   * sufficientSelection is false when the threshold kept too few columns and the top-ranked
   * columns were used.
   */
  public record Selected(PlsModel model, int[] selectedIndices, double[] allScores,
                          double[] selectedScores, boolean sufficientSelection) {
  }
}
