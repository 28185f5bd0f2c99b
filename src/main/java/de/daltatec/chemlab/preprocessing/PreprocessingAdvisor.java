package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Data-driven preprocessing pipeline builder.
 *
 * <p>The advisor works on a samples × feature table of integrated peak
 * areas/heights and only emits steps that make sense for such tables:
 *
 * <pre>
 *   Missing → Detection-freq. filter → Normalization (PQN) → Transformation (glog) → Scaling
 * </pre>
 *
 * <p>Deliberately <b>not</b> emitted, and explained in the plan's notes
 * rather than silently dropped:
 * <ul>
 *   <li>baseline correction / smoothing — operate along a continuous, ordered
 *       axis (drift time), not on independent integrated peaks.</li>
 *   <li>derivatives / SNV / MSC / EMSC — spectral operations, wrong for
 *       integrated peak areas.</li>
 *   <li>outlier removal — whole-sample outliers are diagnosed in the
 *       data-quality step instead.</li>
 *   <li>batch-drift / QC-RSD correction — requires run-order and QC-sample
 *       metadata the feature table does not carry.</li>
 * </ul>
 */
public final class PreprocessingAdvisor {

    /** Detection fraction below which a feature counts as rarely detected. */
    private static final double DETECT_FRACTION = 0.5;

    /**
     * Profile {@code data} and build a pipeline plus the rationale for each
     * part of it, tuned for the downstream analysis family (classification
     * when {@code analysis} is {@code null}).
     */
    public static PreprocessPlan advise(final Dataset data, final AnalysisType analysis,
                                        final boolean rawSpectra) {
        if (data == null) {
            throw new IllegalArgumentException("data must not be null");
        }
        // A null analysis means classification, which also makes detection counting per class.
        Preset preset = presetFor(analysis == null ? AnalysisType.CLASSIFICATION : analysis);

        // steps and reasons grow in lockstep: every step added is followed by exactly one reason,
        // so reasons.get(i) explains steps.get(i). Anything not emitted goes to notes.
        List<PipelineStep> steps = new ArrayList<>();
        List<String> reasons = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        // The preset summary is always the first note.
        notes.add(preset.summary());

        // Profiling depends on the preset, because perClass decides how detection is counted.
        DatasetProfile profile = profile(data, preset.perClass());

        // -- 1. Missing values ------------------------------------------------
        // Half-minimum imputation suits gaps below the detection limit.
        if (profile.nanFraction > 0.0) {
            steps.add(createStep("halfmin"));
            // At 10% or more the text gains "substantial"; for example, 0.125 prints as "a
            // substantial 12.5%".
            reasons.add("Fills gaps below the detection limit — "
                    + (profile.nanFraction >= 0.10
                            ? "a substantial " + formatPercent(profile.nanFraction)
                            : formatPercent(profile.nanFraction))
                    + " of cells are empty, and most methods cannot run with gaps. Half-minimum "
                    + "imputation (a fraction of each feature's smallest value) suits below-LOD "
                    + "missingness and, unlike median/mean, does not inflate absent features "
                    + "toward the centre. Median and mean imputation remain available for "
                    + "missing-at-random gaps.");
        } else {
            String rationale = "Missing data: no empty (NaN) cells found, so no imputation was added.";
            // Zeros are only mentioned above 5% of cells; for example, 30 zeros in a 20 × 25 table
            // is 6.0% and adds the note.
            if (profile.zeroFraction > 0.05) {
                rationale += " Note: " + formatPercent(profile.zeroFraction)
                        + " of cells are exactly zero — read as below-detection by the "
                        + "detection-frequency filter and handled cleanly by glog.";
            }
            notes.add(rationale);
        }

        // -- 2. Keep / drop rarely-detected features -------------------------
        if (profile.maskedFeatures > 0) {
            PipelineStep step = createStep("detection_freq");
            // The fraction is counted within one group and the best group wins,
            // so a marker specific to any single group survives the threshold.
            step.setParameter("scope", preset.perClass() ? "Any one class" : "All samples");
            steps.add(step);
            reasons.add("Drops rarely-detected features — " + profile.maskedFeatures
                    + " feature(s) are detected (non-zero) in fewer than half the samples"
                    + preset.scopeSuffix() + " and are unreliable; masking them removes noise "
                    + "while keeping the table shape and names. " + preset.fractionNote()
                    + " Lower the threshold if real markers appear in only a subset of samples.");
        } else {
            notes.add("Detection-frequency filter: every feature is detected in at least "
                    + formatPercent(DETECT_FRACTION) + " of samples" + preset.presenceSuffix()
                    + ", so none were masked.");
        }

        // -- 3. Normalization (sample amount) --------------------------------
        // Applied on the linear scale, before any transform.
        steps.add(createStep("pqn"));
        // PQN is added whatever the profile; only the caveat text depends on the preset, and it is
        // empty for classification.
        reasons.add("Normalises each sample for injected amount / dilution — PQN divides "
                + "by the median quotient to a reference profile, which is more robust than "
                + "total-area when a few peaks change strongly between groups. Applied on "
                + "the linear scale, before any transform. Total-area (TIC), vector or "
                + "quantile normalization are alternatives." + preset.caveat());

        // -- 4. Transformation (variance stabilizing) ------------------------
        if (profile.skewRatio > preset.skewLimit()) {
            // The bar is strict, so a skew ratio exactly at the limit (2.0 for a classifier, 1.5
            // for regression) adds no transform. A profile without usable ratios reports 1.0 and
            // clears neither bar.
            steps.add(createStep("glog"));
            reasons.add("Stabilises variance — the typical feature is right-skewed (mean ≈ "
                    + formatNumber(profile.skewRatio) + "× its median). glog behaves like a log "
                    + "for large peaks but stays linear near zero, taming heavy tails without the "
                    + "arbitrary offset of a plain log and handling zeros cleanly. Box–Cox / "
                    + "Yeo–Johnson are alternatives." + preset.transformNote());
        } else {
            notes.add("Transformation: per-feature distributions are close to symmetric (median "
                    + "mean/median ratio " + formatNumber(profile.skewRatio) + "×, under the "
                    + formatNumber(preset.skewLimit()) + "× bar this advisor uses for "
                    + preset.targetNoun() + "), so no transform was added — add glog (or "
                    + "log/Box–Cox) if your intensities span many orders of magnitude.");
        }

        // -- 5. Scaling -------------------------------------------------------
        steps.add(createStep(preset.methodId()));
        // Scaling always comes last, with the method id taken from the preset: pareto or
        // autoscale.
        reasons.add(preset.methodRationale());

        // -- notes: methods deliberately omitted ------------------------------
        // The integrated-peak explanation is only appended when the table is
        // not raw spectra.
        String whyNotOffered = rawSpectra
                ? ""
                : " Not offered in this module: VOCal has already integrated each evaluation "
                  + "area into one area/height value.";
        notes.add("Baseline correction & smoothing (Savitzky–Golay, moving-average, Gaussian, …): "
                + "NOT added — these operate along a continuous, ordered axis (drift time), not "
                + "an ROI peak table whose columns are independent features."
                + (rawSpectra ? " Add them only when working with raw spectra." : whyNotOffered));
        notes.add("Derivatives (1st/2nd) and scatter correction (SNV / MSC / EMSC): NOT added — "
                + "spectral operations for raw signals; inappropriate for integrated peak areas."
                + (rawSpectra ? "" : whyNotOffered));
        notes.add("Outliers: diagnose whole-sample outliers in the Data-Quality step (PCA / "
                + "Hotelling's T² / DModX) rather than silently winsorising cells, which can clip "
                + "genuine discriminating peaks.");
        notes.add("Batch / drift correction and QC-RSD filtering: not available here — they need "
                + "run-order and QC-sample metadata that the feature table alone does not carry.");

        // List order is run order, so reordering the adds above changes the pipeline as well as
        // the text.
        return new PreprocessPlan(steps, reasons,
                "Order matters and runs top-to-bottom: fill gaps (below-detection aware), drop "
                + "rarely-detected features, normalise each sample on the linear scale (PQN), "
                + "stabilise variance (glog), and scale the features last — so normalization "
                + "precedes transformation and the scaling statistics are computed on comparable data.",
                notes);
    }

    /**
     * The cut-offs and texts where the preset pipelines differ; the steps
     * themselves and their order are shared.
     */
    private record Preset(String summary, String targetNoun, boolean perClass,
                          String fractionNote, double skewLimit, String transformNote,
                          String caveat, String methodId, String methodRationale) {

        /**
         * Appended right after "fewer than half the samples", so it starts with a space and is
         * empty for pooled counting.
         */
        String scopeSuffix() {
            return perClass ? " of any single class" : "";
        }

        String presenceSuffix() {
            return perClass ? " in at least one class" : "";
        }
    }

    /**
     * The preset for an analysis family. Exhaustive over {@link AnalysisType},
     * so a new family fails to compile here.
     */
    private static Preset presetFor(final AnalysisType analysis) {
        // transformNote and caveat are concatenated directly onto reasons, so any non-empty text
        // starts with a space.
        return switch (analysis) {
            case CLASSIFICATION -> new Preset(
                    "Tuned for a classification model — the target is a set of groups, so the "
                    + "pipeline protects group markers: scaling stops short of unit variance and "
                    + "the detection-frequency filter judges each feature within a class rather "
                    + "than across the whole study.",
                    "a classifier", true,
                    "The fraction is counted per class and the best class wins, so a marker "
                    + "present throughout one group and absent from the other survives instead "
                    + "of being masked at its pooled 50%.",
                    2.0, "", "",
                    "pareto",
                    "Scales features so each contributes fairly — Pareto (divide by √SD) is the "
                    + "metabolomics compromise: it curbs dominant peaks without amplifying "
                    + "noisy low-abundance ROIs as much as autoscaling. Applied last, per "
                    + "cross-validation fold by the model. Autoscale / Range / Robust scaling "
                    + "are one-click swaps.");
            case REGRESSION -> new Preset(
                    "Tuned for a regression model — the target is a graded response, so every "
                    + "feature is treated as a candidate predictor: scaling goes all the way to "
                    + "unit variance and the bar for a variance-stabilizing transform is lower, "
                    + "because a linear model wants an additive response.",
                    "a regression model", false,
                    "A graded response has no groups to count within, so the fraction is pooled "
                    + "over the whole study.",
                    1.5,
                    " Added at a lower skew than for a classifier: a concentration effect that "
                    + "is multiplicative on the linear scale becomes additive on a log scale, "
                    + "which is the form the model actually fits.",
                    " Caveat: if the response you are modelling IS a concentration, a dose or a "
                    + "dilution proxy, PQN normalises away the very signal you are trying to "
                    + "predict — it equalises exactly the per-sample intensity differences that "
                    + "carry it. Remove this step, or normalise to an internal standard "
                    + "instead, whenever the target and the injected amount are the same thing.",
                    "autoscale",
                    "Scales features so each contributes fairly — autoscaling (divide by SD) "
                    + "puts every feature on unit variance. There is no dominant class marker to "
                    + "protect here: every column is a candidate predictor of a graded response, "
                    + "and equal variance puts the regression coefficients and VIP scores on a "
                    + "comparable footing instead of in the units of whichever peak happens to "
                    + "be largest. Applied last, per cross-validation fold by the model. "
                    + "Pareto / Range / Robust scaling are one-click swaps.");
        };
    }

    private static PipelineStep createStep(final String methodId) {
        // Throws IllegalStateException for an id the catalog lacks; every id passed here is a
        // literal in this class.
        return new PipelineStep(PreprocessingCatalog.findById(methodId)
                .orElseThrow(() -> new IllegalStateException("unknown method id: " + methodId)));
    }

    /**
     * Summary of the data facts the rules act on.
     *
     * @param nanFraction     share of empty (NaN) cells
     * @param zeroFraction    share of exactly-zero cells
     * @param skewRatio       median over features of (mean / median)
     * @param maskedFeatures  features below the detection threshold
     * @param allNonNegative  every finite value is ≥ 0 (area/height data)
     */
    private record DatasetProfile(double nanFraction, double zeroFraction,
                                  double skewRatio, int maskedFeatures,
                                  boolean allNonNegative) {
    }

    private static DatasetProfile profile(final Dataset data, final boolean perClass) {
        int samples = data.sampleCount();
        int features = data.featureCount();
        // Widened to long before multiplying, so a large table cannot overflow int in the cell
        // count.
        long totalCells = (long) samples * features;

        double[][] matrix = data.getValues();
        // Computed once for the whole dataset rather than per feature.
        int[][] groupRows = perClass ? DetectionFrequencyFilter.classRows(data) : null;

        long nanCount = 0;
        long zeroCount = 0;
        boolean allNonNegative = true;
        int masked = 0;
        List<Double> ratios = new ArrayList<>();

        // Scratch buffer for one column's finite values, reused across every column.
        double[] finite = new double[samples];

        for (int j = 0; j < features; j++) {
            // One extraction per column serves every test below.
            double[] col = ArrayStatistics.column(matrix, j);

            // nFinite restarts for each column; only finite[0..nFinite) belongs to the current
            // column, and the rest is left over from earlier ones.
            int nFinite = 0;
            double sum = 0.0;
            for (double v : col) {
                if (Double.isNaN(v)) {
                    nanCount++;
                } else if (Double.isFinite(v)) {
                    if (v < 0.0) {
                        allNonNegative = false;
                    }
                    if (v == 0.0) {
                        zeroCount++;
                    }
                    sum += v;
                    finite[nFinite++] = v;
                }
                // +/-Infinity is neither counted as empty nor used in the statistics.
            }

            // With no samples the detection fraction is never queried, so an empty table masks
            // nothing. groupRows is null when counting over all samples.
            if (samples > 0
                    && DetectionFrequencyFilter.detectionFraction(col, groupRows) < DETECT_FRACTION) {
                masked++;
            }

            // Mean/median ratio as a measure of right skew.
            if (nFinite > 0) {
                double mean = sum / nFinite;
                // Only the current column's prefix is copied; sorting the whole buffer would mix
                // in stale values.
                double[] work = Arrays.copyOf(finite, nFinite);
                Arrays.sort(work);
                double median = percentile(work, 50.0);
                // A median at or near zero (as with many zero cells) or a non-positive mean gives
                // no ratio, so that feature is left out of the skew estimate.
                if (median > 1e-12 && mean > 0.0) {
                    ratios.add(mean / median);
                }
            }
        }

        // Fractions are taken over all cells, including ±Infinity cells, which count as neither
        // NaN nor zero.
        double nanFraction = totalCells > 0 ? nanCount / (double) totalCells : 0.0;
        double zeroFraction = totalCells > 0 ? zeroCount / (double) totalCells : 0.0;
        // 1.0 stands for "no skew" when no feature gave a ratio.
        double skewRatio = 1.0;
        if (!ratios.isEmpty()) {
            double[] all = ratios.stream().mapToDouble(Double::doubleValue).sorted().toArray();
            // The median over features, so a few extremely skewed features cannot trigger the
            // transform alone; for example, ratios {1.1, 1.3, 4.0} give 1.3.
            skewRatio = percentile(all, 50.0);
        }
        return new DatasetProfile(nanFraction, zeroFraction, skewRatio, masked, allNonNegative);
    }

    /**
     * Linear interpolation between neighbouring ranks; the input must be sorted ascending, and an
     * empty array gives 0.0. For example, {1, 2, 4, 8} at p = 50 gives rank 1.5, so 2 + 0.5 × (4 −
     * 2) = 3.0.
     */
    private static double percentile(final double[] sorted, final double p) {
        int n = sorted.length;
        if (n == 0) {
            return 0.0;
        }
        if (n == 1) {
            return sorted[0];
        }
        double rank = p / 100.0 * (n - 1);
        int lo = (int) Math.floor(rank);
        int hi = (int) Math.ceil(rank);
        return sorted[lo] + (rank - lo) * (sorted[hi] - sorted[lo]);
    }

    private static String formatPercent(final double fraction) {
        // Locale.ROOT keeps "." as the decimal separator whatever the default locale; 0.125
        // becomes "12.5%".
        return String.format(Locale.ROOT, "%.1f%%", fraction * 100.0);
    }

    private static String formatNumber(final double value) {
        // Rounds to one decimal, so 1.96 prints as "2.0" even though it is under a 2.0 bar.
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
