/*
 * Cross-validates a regressor and packages the outcome as evaluation parts. Folds come from
 * FoldSplitter. A fresh model is trained on each fold's training rows and predicts that fold's
 * test rows, which builds out-of-fold predictions. Only rows that received a prediction feed the
 * scatter, the residuals and the metric map. The optional full-data model supplies in-sample
 * predictions, the term count used by adjusted R² and RSE, and parts specific to its type. The
 * parts end up in a RegressionResult, from which QualityAssessor later reads the MetricsResult.
 */
package de.daltatec.chemlab.regress.eval;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.regress.LatentRegressorModel;
import de.daltatec.chemlab.regress.LinearRegressorModel;
import de.daltatec.chemlab.regress.RegressionTargets;
import de.daltatec.chemlab.regress.RegressorModel;
import de.daltatec.chemlab.regress.RegressorSpec;
import de.daltatec.chemlab.regress.TreeEnsembleRegressor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.pca.EvalOptions;
import app.pca.EvaluationPart;
import app.pca.FoldSplitter;
import app.pca.MetricsResult;
import app.pca.PlsdaMatrix;
import app.pca.PlsdaParams;
import app.pca.PlsdaScores;
import app.pca.PlsdaWeights;
import app.pca.ResidualsResult;
import app.pca.VipScores;

/** Evaluates a regression model with regression parts and metrics. */
public final class RegressionEvaluator {

    /**
     * Cross-validated model evaluation, producing: PlsdaWeights as the
     * (y_actual, y_pred) scatter, ResidualsResult, MetricsResult,
     * PlsdaMatrix for latent models, PlsdaParams for coefficients,
     * VipScores and PlsdaScores for feature importances.
     *
     * @param spec         the regressor spec
     * @param paramValues  parameter values
     * @param data         the regressor dataset
     * @param opts         evaluation options
     * @param trainedForRun model trained on all data, or null
     */
    public static RegressionResult evaluateModel(RegressorSpec spec,
                                                 Map<String, Object> paramValues,
                                                 Dataset data, EvalOptions opts,
                                                 RegressorModel trainedForRun) {
        double[] yAll = RegressionTargets.targetValues(data);
        int n = data.sampleCount();
        String[] rowLabels = data.getSampleNames();
        double[] yhatAll = new double[n];
        // Marks the rows that got an out-of-fold prediction. A row in no usable test fold is left
        // out of every metric. If a row sits in several test folds, the last prediction overwrites
        // the earlier ones.
        boolean[] scored = new boolean[n];

        for (int[][] fold : FoldSplitter.split(data, opts)) {
            int[] trainIdx = fold[0], testIdx = fold[1];
            // A fold with an empty side can be neither trained nor scored, so it is skipped rather
            // than failed.
            if (trainIdx.length == 0 || testIdx.length == 0) continue;
            Dataset train = data.subsetRows(trainIdx);
            RegressorModel fp;
            try {
                // Any trainer exception aborts the whole evaluation, wrapped with the spec's name.
                fp = spec.getTrainer().train(train, paramValues, CancellableProgress.NONE);
            } catch (Exception e) {
                throw new RuntimeException("fold training failed for " + spec.getName(), e);
            }
            Dataset test = data.subsetRows(testIdx);
            // The loop pairs X[i] with testIdx[i], so it relies on the subset's rows following the
            // order of testIdx.
            double[][] X = test.getValues();
            for (int i = 0; i < testIdx.length; i++) {
                yhatAll[testIdx[i]] = fp.predict(X[i]);
                scored[testIdx[i]] = true;
            }
        }
        // Compacts the scored rows in their original order. For example, with n=5 and rows 0, 2
        // and 3 scored, covered=3 and ya holds those three actual values.
        int covered = 0;
        for (boolean s : scored) if (s) covered++;
        double[] ya = new double[covered];
        double[] yp = new double[covered];
        String[] rows = new String[covered];
        int k = 0;
        for (int i = 0; i < n; i++) if (scored[i]) {
            ya[k] = yAll[i]; yp[k] = yhatAll[i];
            // Without sample names, labels are 1-based, so row index 2 becomes "Sample 3".
            rows[k] = rowLabels != null ? rowLabels[i] : "Sample " + (i + 1);
            k++;
        }
        // Stays all zeros and is not passed on when there is no full-data model.
        double[] fullPred = new double[n];
        if (trainedForRun != null) {
            double[][] allX = data.getValues();
            for (int i = 0; i < n; i++) fullPred[i] = trainedForRun.predict(allX[i]);
        }

        List<EvaluationPart> parts = new ArrayList<>();
        parts.add(new PlsdaWeights(ya, yp,
            trainedForRun != null ? fullPred : null, rows));
        double[] resid = new double[covered];
        // Residuals are actual minus predicted, which is the opposite sign of Bias (predicted
        // minus actual).
        for (int i = 0; i < covered; i++) resid[i] = ya[i] - yp[i];
        parts.add(new ResidualsResult(ya, yp, resid, null, rows));
        // The term count comes from the full-data model. With no such model, it falls back to 1.
        int p = countEffectiveTerms(trainedForRun, data.featureCount());
        // Insertion order fixes the display order of the metrics. QualityAssessor reads some of
        // them back by these exact keys.
        Map<String, Double> metrics = new LinkedHashMap<>();
        // If no row was scored, the arrays are empty and the metrics that guard on length return
        // NaN.
        metrics.put("R\u00b2", RegressionMetrics.rSquared(ya, yp));
        metrics.put("Adjusted R\u00b2", RegressionMetrics.adjustedRSquared(ya, yp, p));
        metrics.put("RMSE", RegressionMetrics.rootMeanSquaredError(ya, yp));
        metrics.put("MSE", RegressionMetrics.meanSquaredError(ya, yp));
        metrics.put("MAE", RegressionMetrics.meanAbsoluteError(ya, yp));
        metrics.put("Median AE", RegressionMetrics.medianAbsoluteError(ya, yp));
        metrics.put("MAPE", RegressionMetrics.meanAbsolutePercentageError(ya, yp));
        metrics.put("SMAPE", RegressionMetrics.symmetricMeanAbsolutePercentageError(ya, yp));
        metrics.put("RMSLE", RegressionMetrics.rootMeanSquaredLogError(ya, yp));
        metrics.put("Explained Var", RegressionMetrics.explainedVariance(ya, yp));
        metrics.put("Pearson r", RegressionMetrics.pearsonR(ya, yp));
        metrics.put("Spearman \u03c1", RegressionMetrics.spearmanRho(ya, yp));
        metrics.put("CCC", RegressionMetrics.concordanceCorrelation(ya, yp));
        metrics.put("Bias", RegressionMetrics.bias(ya, yp));
        metrics.put("RSE", RegressionMetrics.residualStandardError(ya, yp, p));
        metrics.put("RPD",  RegressionMetrics.residualPredictiveDeviation(ya, yp));
        metrics.put("RPIQ", RegressionMetrics.rangePredictiveInterquartile(ya, yp));
        parts.add(new MetricsResult(metrics));

        if (trainedForRun instanceof LatentRegressorModel lm) {
            // Scores are computed for every row of the full dataset, not just the scored rows, and
            // are labelled with the raw sample names, which may be null.
            parts.add(new PlsdaMatrix(lm.scores(data.getValues()), rowLabels));
            double[] coefs = lm.regressionCoefficients();
            if (coefs != null)
                parts.add(new PlsdaParams(coefs, lm.intercept(), data.getFeatureNames()));
            double[] vip = lm.vip();
            if (vip != null)
                parts.add(new VipScores(vip, data.getFeatureNames()));
        } else if (trainedForRun instanceof LinearRegressorModel lin) {
            parts.add(new PlsdaParams(lin.coefficients(), lin.intercept(), data.getFeatureNames()));
        }
        // This is a separate if rather than an else-if, so a tree-ensemble model also gets the
        // importance part whatever the earlier branches matched.
        if (trainedForRun instanceof TreeEnsembleRegressor te) {
            parts.add(new PlsdaScores(te.featureImportance(), data.getFeatureNames()));
        }
        return new RegressionResult(parts);
    }

    /** Effective model size: latent components for PLS-family models,
     *  non-zero coefficients for linear models, 1 for black-box models. */
    private static int countEffectiveTerms(RegressorModel model, int p) {
        // The column count of the loadings is taken as the number of components; for example,
        // loadings with 3 columns give 3. Empty loadings give 1.
        if (model instanceof LatentRegressorModel lm && lm.loadings() != null)
            return Math.max(1, lm.loadings().length > 0 ? lm.loadings()[0].length : 1);
        if (model instanceof LinearRegressorModel lin) {
            int nz = 0;
            // Coefficients with a magnitude at or below 1e-12 count as zero. For example, [0.5, 0,
            // 1e-15, −2] gives 2.
            for (double c : lin.coefficients()) if (Math.abs(c) > 1e-12) nz++;
            return Math.max(1, nz);
        }
        return 1;
    }

}
