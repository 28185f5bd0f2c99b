/*
 * Builds, once when the class is loaded, an unmodifiable list of preprocessing method specs, and
 * derives from it a second list of the specs open to automatic selection. Each spec pairs display
 * text and parameter specs with a transformer lambda that turns a parameter map into a transformer
 * object. Those lambdas read their values through small helpers that fall back to a default when a
 * key is missing or has an unusable type. Smoothing and derivative lambdas also force their window
 * to an odd size. Callers get specs by id through a linear scan or take either shared list as is.
 */
package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Scaling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Registry of the preprocessing {@link MethodSpec} instances, with lookup by id and the subset
 * applicable to automatic selection.
 */
public final class PreprocessingCatalog {

    /** Method ids excluded from automatic selection (kept opt-in). */
    public static final Set<String> excludedMethodIds = Set.of(
        "pca_denoise",
        "max_norm");

    /**
     * Static fields are set in the order they are written, so excludedMethodIds above already
     * holds its set when applicableMethods filters through isApplicable. If that set were declared
     * below this point, isApplicable would call contains on null and class loading would fail.
     */
    private static final List<MethodSpec> allMethods = buildMethods();
    /**
     * Filtered once at class load and kept in the same order as allMethods. Stream.toList gives an
     * unmodifiable list, so the subset cannot change later.
     */
    private static final List<MethodSpec> applicableMethods = allMethods.stream()
        .filter(PreprocessingCatalog::isApplicable)
        .toList();

    /**
     * Returns the one shared list built by List.copyOf, not a copy. Any attempt to add or remove
     * through it throws UnsupportedOperationException, so callers cannot change the catalog.
     */
    public static List<MethodSpec> getAllMethods() {
        return allMethods;
    }

    /**
     * Returns the subset fixed at class load. Specs excluded by id, such as pca_denoise and
     * max_norm, are absent here but can still be found through findById and getAllMethods.
     */
    public static List<MethodSpec> getApplicableMethods() {
        return applicableMethods;
    }

    /**
     * A spec is applicable only when both checks pass: its category must report signalDomain() as
     * false, and its name must not be in excludedMethodIds. For example, max_norm is rejected by
     * id alone, whatever its category reports.
     */
    public static boolean isApplicable(MethodSpec method) {
        return !method.getCategory().signalDomain() && !excludedMethodIds.contains(method.getName());
    }

    /**
     * Scans the full list, not the applicable subset, and returns the first spec whose getName()
     * equals id. The match is case-sensitive. If two specs shared an id, the one added later in
     * buildMethods could never be found. A null id matches nothing, because String.equals(null) is
     * false.
     */
    public static Optional<MethodSpec> findById(String id) {
        for (MethodSpec spec : allMethods) {
            if (spec.getName().equals(id)) {
                return Optional.of(spec);
            }
        }
        // Reached when no spec name matches, for example an id with different letter case.
        return Optional.empty();
    }

    /**
     * The order of list.add calls is the order that both public lists expose, grouped by category.
     * Each id passed to builder must be unique for findById to reach every spec.
     */
    private static List<MethodSpec> buildMethods() {
        final List<MethodSpec> list = new ArrayList<>();

        // ===== IMPUTATION =====
        list.add(MethodSpec.builder("imputation", "Missing Value Imputation", MethodCategory.IMPUTATION)
            .description("Fill empty cells with a per-feature constant so modelling never sees a gap.")
            .useWhen("Whenever the table has missing values — most methods cannot run with gaps.")
            .caveat("Run before smoothing, derivatives, scaling and modelling, which assume finite data.")
            .parameters(ParamSpec.enumParam("statistic", "Fill with",
                "Median is robust to outliers; mean is classic; zero suits below-detection signals.",
                "Median", List.of("Median", "Mean", "Zero")))
            .transformer(p -> switch (getStringParam(p, "statistic", "Median")) {
                // Only the exact strings "Mean" and "Zero" pick the first two branches. "Median",
                // a missing key (which becomes "Median"), and any other text all fall to the
                // default branch. Mean and median share one class and differ only by the boolean
                // flag.
                case "Mean" -> new MedianImputation(false);
                // Zero imputation uses a fixed constant of 0.0 for every feature instead of a
                // statistic computed from the data.
                case "Zero" -> new ConstantImputation(0.0);
                default -> new MedianImputation(true);
            }).build());

        // The ParamSpec bounds fraction to 0.01–1.0 for display, but getDoubleParam does not
        // clamp. A map holding 2.0 passes 2.0 straight to HalfMinimumImputation, and a missing key
        // passes 0.5.
        list.add(MethodSpec.builder("halfmin", "Half-Minimum Imputation", MethodCategory.IMPUTATION)
            .description("Fill each missing cell with a fraction of its feature's smallest positive value.")
            .useWhen("Below-detection (left-censored) missing values in MS/IMS data — the recommended default over median/mean, which it does not bias upward.")
            .caveat("Run before transformation and scaling; preserves present/absent group differences.")
            .references("Wei et al. (2018), Sci. Rep. 8:663.")
            .parameters(ParamSpec.doubleParam("fraction", "Fraction of min",
                "Multiplier on the feature minimum (0.5 = half-minimum).",
                0.5, 0.01, 1.0, 0.05))
            .transformer(p -> new HalfMinimumImputation(getDoubleParam(p, "fraction", 0.5))).build());

        // ===== TRANSFORM =====
        list.add(MethodSpec.builder("log", "Log Transformation", MethodCategory.TRANSFORM)
            .description("Compress a heavy right tail with log10(x + offset).")
            .useWhen("Skewed, positive intensities spanning orders of magnitude (e.g. peak volumes).")
            .caveat("Values must be > −offset; apply before scaling.")
            .parameters(ParamSpec.doubleParam("offset", "Offset",
                "Added before the log so zeros and small negatives stay finite.", 1.0, 0.0, 1e6, 1.0))
            .transformer(p -> new LogTransform(getDoubleParam(p, "offset", 1.0))).build());

        // The default λ of 0.0 is passed through unchanged. Per the description, this zero makes
        // Glog estimate the transition scale from the data rather than use a fixed value.
        list.add(MethodSpec.builder("glog", "Generalized Log (glog)", MethodCategory.TRANSFORM)
            .description("Variance-stabilizing log, log10(x + √(x²+λ²)) — like a log for large values, linear near zero.")
            .useWhen("Right-skewed intensities that include zeros; needs no arbitrary offset. Preferred over plain log for peak tables.")
            .caveat("λ = 0 estimates the transition (noise floor) from the data; apply after normalization, before scaling.")
            .references("Parsons et al. (2007), BMC Bioinformatics 8:234.")
            .parameters(ParamSpec.doubleParam("lambda", "Lambda (λ)",
                "Transition scale; 0 = estimate from the data (a low percentile of positive values).",
                0.0, 0.0, 1e6, 1.0))
            .transformer(p -> new Glog(getDoubleParam(p, "lambda", 0.0))).build());

        // The two parameters are read independently, each with its own default. A map holding only
        // {exponent: 1} gives PowerTransform(1.0, 0.0), because the Integer 1 is widened to a
        // double and the missing offset falls back to 0.0.
        list.add(MethodSpec.builder("power", "Power Transformation", MethodCategory.TRANSFORM)
            .description("Raise each value to a fixed exponent, (x + offset)^p.")
            .useWhen("Variance stabilisation when a full log is too strong (e.g. p = 0.5 for counts).")
            .caveat("Non-integer exponents need x + offset ≥ 0.")
            .parameters(
                ParamSpec.doubleParam("exponent", "Exponent",
                    "Below 1 compresses large values; 0.5 is a square-root transform.", 0.5, -5.0, 5.0, 0.1),
                ParamSpec.doubleParam("offset", "Offset", "Added before the power.", 0.0, 0.0, 1e6, 1.0))
            .transformer(p -> new PowerTransform(getDoubleParam(p, "exponent", 0.5),
                getDoubleParam(p, "offset", 0.0))).build());

        // Its offset defaults to 1.0, unlike the power transform's 0.0, so an empty map gives
        // BoxCoxTransform(0.0, 1.0).
        list.add(MethodSpec.builder("boxcox", "Box–Cox Transformation", MethodCategory.TRANSFORM)
            .description("Variance-stabilising power family for strictly positive data.")
            .useWhen("Make positive, skewed data more Gaussian for methods that assume normality.")
            .caveat("Requires x + offset > 0; use Yeo–Johnson if the data has negatives.")
            .references("Box & Cox (1964), J. R. Statist. Soc. B 26(2):211–252.")
            .parameters(
                ParamSpec.doubleParam("lambda", "Lambda (λ)",
                    "0 = log; 0.5 = square-root-like; 1 = (near) identity.", 0.0, -5.0, 5.0, 0.1),
                ParamSpec.doubleParam("offset", "Offset", "Added before the transform to ensure positivity.", 1.0, 0.0, 1e6, 1.0))
            .transformer(p -> new BoxCoxTransform(getDoubleParam(p, "lambda", 0.0),
                getDoubleParam(p, "offset", 1.0))).build());

        // Takes only λ and no offset, since the description allows zeros and negatives. The
        // default λ is 0.0.
        list.add(MethodSpec.builder("yeojohnson", "Yeo–Johnson Transformation", MethodCategory.TRANSFORM)
            .description("Variance-stabilising power transform that also accepts zeros and negatives.")
            .useWhen("Normalise data that contains negatives (e.g. after baseline subtraction or derivatives).")
            .references("Yeo & Johnson (2000), Biometrika 87(4):954–959.")
            .parameters(ParamSpec.doubleParam("lambda", "Lambda (λ)",
                "0 = log(x+1) on the positive side; controls the strength of the transform.", 0.0, -5.0, 5.0, 0.1))
            .transformer(p -> new YeoJohnsonTransform(getDoubleParam(p, "lambda", 0.0))).build());

        // ===== BASELINE =====
        list.add(MethodSpec.builder("baseline", "Baseline Correction (offset)", MethodCategory.BASELINE)
            .description("Subtract a low per-sample percentile to remove an additive background offset.")
            .useWhen("Spectra sitting on a flat but sample-varying background.")
            .parameters(ParamSpec.doubleParam("percentile", "Baseline percentile",
                "0 = row minimum; a small value such as 5 is more robust to spikes.", 0.0, 0.0, 50.0, 1.0))
            .transformer(p -> new BaselineCorrection(getDoubleParam(p, "percentile", 0.0))).build());

        // The degree is read with intValue, so a Double 3.7 in the map becomes 3. The 1–8 range in
        // the ParamSpec is not enforced here.
        list.add(MethodSpec.builder("poly_baseline", "Baseline Correction (polynomial)", MethodCategory.BASELINE)
            .description("Fit and subtract a low-order polynomial background per sample.")
            .useWhen("Curved / drifting baselines that a constant offset cannot remove.")
            .caveat("Very tall peaks slightly bias a global polynomial fit; smooth first if needed.")
            .parameters(ParamSpec.intParam("degree", "Degree",
                "2–4 suits most curved backgrounds; higher risks fitting real peaks.", 3, 1, 8, 1))
            .transformer(p -> new PolynomialBaseline(getIntParam(p, "degree", 3))).build());

        // Only the exact string "Constant" selects Order.CONSTANT. A missing key, "Linear", or
        // text such as "constant" in lower case all give Order.LINEAR.
        list.add(MethodSpec.builder("detrend", "Detrending", MethodCategory.BASELINE)
            .description("Remove a constant or linear trend from each sample along the feature axis.")
            .useWhen("A gently sloping background; linear detrending is a light baseline fix.")
            .parameters(ParamSpec.enumParam("order", "Trend",
                "Constant subtracts the mean; Linear removes a straight-line slope.",
                "Linear", List.of("Constant", "Linear")))
            .transformer(p -> new Detrend("Constant".equals(getStringParam(p, "order", "Linear"))
                ? Detrend.Order.CONSTANT : Detrend.Order.LINEAR)).build());

        // ===== ALIGNMENT =====
        list.add(MethodSpec.builder("alignment", "Peak Alignment", MethodCategory.ALIGNMENT)
            .description("Shift each sample along the feature axis to line peaks up with the mean spectrum.")
            .useWhen("Raw drift/retention-time signals with small horizontal shifts between runs.")
            .caveat("For already-aligned feature tables leave this out; assumes an ordered axis.")
            .parameters(ParamSpec.intParam("maxLag", "Max shift",
                "Largest drift (in feature positions) corrected in either direction.", 3, 0, 20, 1))
            .transformer(p -> new PeakAlignment(getIntParam(p, "maxLag", 3))).build());

        // ===== SCATTER =====
        list.add(MethodSpec.builder("snv", "Standard Normal Variate (SNV)", MethodCategory.SCATTER)
            .description("Centre and scale each sample to unit variance — a reference-free scatter correction.")
            .useWhen("Multiplicative + additive scatter (e.g. path-length/particle-size effects).")
            .references("Barnes, Dhanoa & Lister (1989), Appl. Spectrosc. 43(5):772–777.")
            .transformer(p -> new StandardNormalVariate()).build());

        // Takes no parameters, so the lambda ignores p and builds a new transformer on each call.
        list.add(MethodSpec.builder("msc", "Multiplicative Scatter Correction (MSC)", MethodCategory.SCATTER)
            .description("Fit each sample to the mean spectrum to remove additive and multiplicative scatter.")
            .useWhen("Scatter correction when a stable reference spectrum is available (the mean).")
            .caveat("SNV and MSC address the same effect — use one, not both.")
            .references("Geladi, MacDougall & Martens (1985), Appl. Spectrosc. 39(3):491–500.")
            .transformer(p -> new MultiplicativeScatterCorrection()).build());

        // polyDegree defaults to 2, and the ParamSpec allows 0. That degree is passed unchanged to
        // ExtendedMsc.
        list.add(MethodSpec.builder("emsc", "Extended MSC (EMSC)", MethodCategory.SCATTER)
            .description("MSC plus a polynomial term to also remove wavelength-dependent baseline effects.")
            .useWhen("Scatter combined with a smooth, sloping/curved baseline.")
            .references("Afseth & Kohler (2012), Chemom. Intell. Lab. Syst. 117:92–99.")
            .parameters(ParamSpec.intParam("polyDegree", "Polynomial degree",
                "Order of the wavelength baseline modelled alongside the reference.", 2, 0, 4, 1))
            .transformer(p -> new ExtendedMsc(getIntParam(p, "polyDegree", 2))).build());

        // ===== SMOOTHING =====
        list.add(MethodSpec.builder("smoothing", "Moving Average Smoothing", MethodCategory.SMOOTHING)
            .description("Average each point with its neighbours across the feature axis.")
            .useWhen("Quick, mild noise reduction on densely sampled signals.")
            .caveat("Broadens peaks; prefer Savitzky–Golay to preserve peak shape.")
            .parameters(ParamSpec.intParam("window", "Window",
                "Number of features averaged per point; must be odd. Larger = smoother.", 5, 3, 31, 2))
            .transformer(p -> new SmoothingSavitzkyGolay(toOddWindow(getIntParam(p, "window", 5)))).build());

        // SavitzkyGolayFilter also backs first_derivative and second_derivative, which differ only
        // in the last argument: 0 here, 1 and 2 there. The window passes through toOddWindow
        // first, so a map value of 8 reaches the filter as 9.
        list.add(MethodSpec.builder("savgol", "Savitzky–Golay Smoothing", MethodCategory.SMOOTHING)
            .description("Fit a local polynomial in a sliding window — smooths while preserving peak height/width.")
            .useWhen("The default smoother for spectra; better peak fidelity than a moving average.")
            .caveat("Needs finite data — impute first.")
            .references("Savitzky & Golay (1964), Anal. Chem. 36(8):1627–1639.")
            .parameters(
                ParamSpec.intParam("window", "Window", "Odd window width; must exceed the polynomial order.", 7, 3, 51, 2),
                ParamSpec.intParam("poly", "Polynomial order", "Higher orders follow peaks more closely but smooth less.", 2, 1, 6, 1))
            .transformer(p -> new SavitzkyGolayFilter(toOddWindow(getIntParam(p, "window", 7)),
                getIntParam(p, "poly", 2), 0)).build());

        // The window is forced odd here too, so 4 becomes 5, while a valid 5 is unchanged.
        list.add(MethodSpec.builder("median_filter", "Median Filtering", MethodCategory.SMOOTHING)
            .description("Replace each point with the median of a sliding window.")
            .useWhen("Remove isolated spikes / impulse noise while keeping edges.")
            .parameters(ParamSpec.intParam("window", "Window", "Odd window width.", 5, 3, 31, 2))
            .transformer(p -> new MedianFilter(toOddWindow(getIntParam(p, "window", 5)))).build());

        // Sigma is read as a double. An Integer such as 2 in the map becomes 2.0, and a missing
        // key gives 1.0.
        list.add(MethodSpec.builder("gaussian", "Gaussian Smoothing", MethodCategory.SMOOTHING)
            .description("Weighted average with a Gaussian kernel; nearer points count for more.")
            .useWhen("Smooth denoising with less peak distortion than a plain moving average.")
            .parameters(ParamSpec.doubleParam("sigma", "Sigma", "Kernel width in feature units; larger = smoother.", 1.0, 0.5, 20.0, 0.5))
            .transformer(p -> new GaussianSmoothing(getDoubleParam(p, "sigma", 1.0))).build());

        // ===== DERIVATIVE =====
        list.add(MethodSpec.builder("first_derivative", "First Derivative", MethodCategory.DERIVATIVE)
            .description("Savitzky–Golay first derivative — emphasises slopes and removes constant baselines.")
            .useWhen("Resolve overlapping peaks and cancel additive offsets.")
            .caveat("Amplifies noise — pair with a sufficient window; impute first.")
            .references("Savitzky & Golay (1964), Anal. Chem. 36(8):1627–1639.")
            .parameters(
                ParamSpec.intParam("window", "Window", "Odd window width.", 7, 3, 51, 2),
                ParamSpec.intParam("poly", "Polynomial order", "≥ 2 recommended for derivatives.", 2, 1, 6, 1))
            .transformer(p -> new SavitzkyGolayFilter(toOddWindow(getIntParam(p, "window", 7)),
                getIntParam(p, "poly", 2), 1)).build());

        // Both the window default of 9 and the minimum of 5 in the ParamSpec are wider than for
        // the first derivative. The poly minimum of 2 is only declared, though: a map holding poly
        // = 1 still reaches the filter as 1.
        list.add(MethodSpec.builder("second_derivative", "Second Derivative", MethodCategory.DERIVATIVE)
            .description("Savitzky–Golay second derivative — sharpens peaks and removes linear baselines.")
            .useWhen("Separate strongly overlapping bands and cancel sloping backgrounds.")
            .caveat("Strongly amplifies noise — use a wider window; impute first.")
            .references("Savitzky & Golay (1964), Anal. Chem. 36(8):1627–1639.")
            .parameters(
                ParamSpec.intParam("window", "Window", "Odd window width.", 9, 5, 51, 2),
                ParamSpec.intParam("poly", "Polynomial order", "≥ 2 required for a second derivative.", 2, 2, 6, 1))
            .transformer(p -> new SavitzkyGolayFilter(toOddWindow(getIntParam(p, "window", 9)),
                getIntParam(p, "poly", 2), 2)).build());

        // ===== DENOISING =====
        list.add(MethodSpec.builder("wavelet", "Wavelet Denoising", MethodCategory.DENOISING)
            .description("Shrink small Haar-wavelet detail coefficients to remove noise while keeping peaks.")
            .useWhen("Noisy signals with sharp features that smoothing would blur.")
            .caveat("Needs finite data — impute first.")
            .references("Donoho & Johnstone (1994), Biometrika 81(3):425–455.")
            .parameters(
                ParamSpec.intParam("levels", "Levels", "Decomposition depth; more removes lower frequencies.", 2, 1, 6, 1),
                ParamSpec.enumParam("mode", "Threshold", "Soft shrinks all coefficients; hard keeps large ones.",
                    "Soft", List.of("Soft", "Hard")))
            .transformer(p -> new WaveletDenoise(getIntParam(p, "levels", 2),
                "Hard".equals(getStringParam(p, "mode", "Soft"))
                    ? WaveletDenoise.Mode.HARD : WaveletDenoise.Mode.SOFT)).build());

        // ===== OUTLIER (value-level clipping) =====
        list.add(MethodSpec.builder("outlier_clip", "Outlier Clipping", MethodCategory.OUTLIER)
            .description("Winsorise each feature to a robust range so extremes cannot distort scaling/modelling.")
            .useWhen("A few wild values per feature you want to tame without dropping whole samples.")
            .caveat("Preserves the sample count; full sample removal belongs to the Data-Quality step.")
            .parameters(
                ParamSpec.enumParam("method", "Rule",
                    "MAD clips at median ± k·MAD; Percentile clips the tails.", "MAD (robust)", List.of("MAD (robust)", "Percentile")),
                ParamSpec.doubleParam("threshold", "Threshold",
                    "MAD: the factor k (e.g. 3). Percentile: the tail percentage (e.g. 1 → 1–99%).", 3.0, 0.5, 20.0, 0.5))
            .transformer(p -> new OutlierClipping(
                "Percentile".equals(getStringParam(p, "method", "MAD (robust)"))
                    ? OutlierClipping.Method.PERCENTILE : OutlierClipping.Method.MAD,
                getDoubleParam(p, "threshold", 3.0))).build());

        // ===== FEATURE_SELECTION (mask uninformative features to constant — shape preserved) =====
        list.add(MethodSpec.builder("variance_threshold", "Variance Threshold", MethodCategory.FEATURE_SELECTION)
            .description("Neutralise features whose variance is at or below a threshold (masked to constant).")
            .useWhen("Drop uninformative near-constant features before modelling.")
            .caveat("Keeps the matrix shape and feature names (masked, not deleted), so markers and unknown prediction still work.")
            .parameters(ParamSpec.doubleParam("threshold", "Variance threshold",
                "Features with variance ≤ this are masked. 0 keeps all non-constant features.", 0.0, 0.0, 1e6, 0.01))
            .transformer(p -> new VarianceThreshold(getDoubleParam(p, "threshold", 0.0))).build());

        // The boolean passed to the filter is true only for the exact string "Any one class". A
        // missing scope key becomes "All samples" and gives false. The same holds for any other
        // text.
        list.add(MethodSpec.builder("detection_freq", "Detection-Frequency Filter", MethodCategory.FEATURE_SELECTION)
            .description("Mask features detected (non-zero) in fewer than a set fraction of samples.")
            .useWhen("Drop rarely-detected, unreliable ROIs before modelling. Zeros count as 'not detected'.")
            .caveat("Masks to constant (keeps shape and names), like the variance threshold.")
            .parameters(ParamSpec.doubleParam("minFraction", "Min detection fraction",
                "Keep features detected in at least this fraction of samples (0.5 = 50%).", 0.5, 0.0, 1.0, 0.05),
                ParamSpec.enumParam("scope", "Count within",
                    "All samples pools the whole study. Any one class keeps a feature as soon as it reaches "
                        + "the threshold inside a single class, so a marker present throughout one group and "
                        + "absent from the other survives instead of being masked at its pooled 50%. Keep All "
                        + "samples for a graded (regression) target, whose label column holds values rather "
                        + "than groups.",
                    "All samples", List.of("All samples", "Any one class")))
            .transformer(p -> new DetectionFrequencyFilter(getDoubleParam(p, "minFraction", 0.5),
                "Any one class".equals(getStringParam(p, "scope", "All samples")))).build());

        // ===== DIMENSION_REDUCTION (kept opt-in) =====
        list.add(MethodSpec.builder("pca_denoise", "PCA Denoising", MethodCategory.DIMENSION_REDUCTION)
            .description("Reconstruct each spectrum from its top principal components to discard noise.")
            .useWhen("Global noise reduction that exploits correlation across features.")
            .caveat("Structure-preserving low-rank reconstruction (keeps feature names); impute first. Replacing features with PC scores is intentionally not offered — it would break markers.")
            .parameters(ParamSpec.intParam("components", "Components",
                "Number of principal components kept in the reconstruction.", 5, 1, 50, 1))
            .transformer(p -> new PcaDenoise(getIntParam(p, "components", 5))).build());

        // ===== NORMALIZATION =====
        list.add(MethodSpec.builder("pqn", "Probabilistic Quotient Normalization (PQN)", MethodCategory.NORMALIZATION)
            .description("Divide each sample by the median quotient of its features to a reference profile.")
            .useWhen("Robust dilution / injected-amount normalization — better than total-area when a few features change strongly between groups.")
            .caveat("Applied on the linear scale, before any transformation.")
            .references("Dieterle et al. (2006), Anal. Chem. 78:4281–4290.")
            .parameters(ParamSpec.enumParam("reference", "Reference",
                "The per-feature reference profile: median (robust) or mean of the samples.",
                "Median", List.of("Median", "Mean")))
            .transformer(p -> new Pqn(!"Mean".equals(getStringParam(p, "reference", "Median")))).build());

        // "Mean total" goes through the static factory toMeanTotal. Every other value, including a
        // missing key, builds a TicNormalization with target 1.0.
        list.add(MethodSpec.builder("tic", "Total Area (TIC) Normalization", MethodCategory.NORMALIZATION)
            .description("Rescale each sample by its total signal (area) so only the relative profile remains.")
            .useWhen("Remove run-to-run differences in injected amount / overall intensity. Also known as area normalization.")
            .parameters(ParamSpec.enumParam("target", "Rescale to",
                "Sum to 1 gives closed profiles; Mean total keeps the overall intensity scale.",
                "Sum to 1", List.of("Sum to 1", "Mean total")))
            .transformer(p -> "Mean total".equals(getStringParam(p, "target", "Sum to 1"))
                ? TicNormalization.toMeanTotal() : new TicNormalization(1.0)).build());

        // Takes no parameters. The parameter map is ignored, and each call returns a new
        // VectorNormalization.
        list.add(MethodSpec.builder("vector_norm", "Vector Normalization", MethodCategory.NORMALIZATION)
            .description("Scale each sample to unit Euclidean (L2) length.")
            .useWhen("Common spectral normalization; weights strong peaks quadratically.")
            .transformer(p -> new VectorNormalization()).build());

        // This spec is listed in excludedMethodIds, so it appears in getAllMethods and findById
        // but never in getApplicableMethods.
        list.add(MethodSpec.builder("max_norm", "Maximum Normalization", MethodCategory.NORMALIZATION)
            .description("Divide each sample by its largest value so every sample peaks at 1.")
            .useWhen("When the tallest peak is a meaningful reference (e.g. a base peak).")
            .transformer(p -> new MaximumNormalization()).build());

        // Takes no parameters. The lambda ignores p.
        list.add(MethodSpec.builder("quantile_norm", "Quantile Normalization", MethodCategory.NORMALIZATION)
            .description("Force every sample to share the same value distribution (the training-set average).")
            .useWhen("Strong normalization for high-dimensional data with global distributional drift.")
            .caveat("Aggressive — it discards all between-sample distribution differences.")
            .references("Bolstad et al. (2003), Bioinformatics 19(2):185–193.")
            .transformer(p -> new QuantileNormalization()).build());

        // ===== SCALING — column-wise; AT MOST ONE per pipeline; placed last at modelling time =====
        list.add(MethodSpec.builder("mean_center", "Mean Centering", MethodCategory.SCALING)
            .description("Subtract each feature's mean so every feature is centred on zero.")
            .useWhen("Almost always, as the baseline for multivariate modelling.")
            .caveat("Only one scaling method may be used; it is applied last, at modelling time.")
            .transformer(p -> new ColumnScaling(Scaling.MEAN_CENTER))
            .scalingFactory(p -> Scaling.MEAN_CENTER).build());

        // The transformer and the scalingFactory return the same Scaling constant, UNIT_VARIANCE.
        // Both paths must keep the same constant, or they would scale differently.
        list.add(MethodSpec.builder("autoscale", "Autoscale (Unit Variance)", MethodCategory.SCALING)
            .description("Centre and divide each feature by its standard deviation (unit-variance scaling).")
            .useWhen("Put all features on equal footing when their scales differ — the usual default.")
            .caveat("Only one scaling method may be used; applied last, at modelling time.")
            .transformer(p -> new ColumnScaling(Scaling.UNIT_VARIANCE))
            .scalingFactory(p -> Scaling.UNIT_VARIANCE).build());

        // Like mean_center and autoscale, Pareto scaling goes through ColumnScaling, and its
        // scalingFactory returns the matching PARETO constant.
        list.add(MethodSpec.builder("pareto", "Pareto Scaling", MethodCategory.SCALING)
            .description("Centre and divide each feature by the square root of its standard deviation.")
            .useWhen("A middle ground between mean-centring and autoscaling; keeps large peaks partly dominant.")
            .caveat("Only one scaling method may be used; applied last, at modelling time.")
            .references("van den Berg et al. (2006), BMC Genomics 7:142.")
            .transformer(p -> new ColumnScaling(Scaling.PARETO))
            .scalingFactory(p -> Scaling.PARETO).build());

        // Unlike the three ColumnScaling entries above, this one has no scalingFactory. It is
        // marked as scaling through scaling(), and its transformer is its own class.
        list.add(MethodSpec.builder("range_scale", "Range Scaling", MethodCategory.SCALING)
            .description("Centre and divide each feature by its range (max − min).")
            .useWhen("Equalise feature spread with less sensitivity to variance than autoscaling.")
            .caveat("Only one scaling method may be used; applied last.")
            .scaling()
            .transformer(p -> new RangeScaling()).build());

        // Built the same way as range_scale: marked with scaling() and backed by its own
        // transformer class, not ColumnScaling.
        list.add(MethodSpec.builder("minmax", "Min–Max Normalization", MethodCategory.SCALING)
            .description("Map each feature linearly onto the interval [0, 1].")
            .useWhen("Bound every feature to a fixed range for distance/gradient-based methods.")
            .caveat("Only one scaling method may be used; applied last.")
            .scaling()
            .transformer(p -> new MinMaxNormalization()).build());

        // The last of the three scaling entries built with scaling() and a dedicated transformer
        // class, here RobustScaling.
        list.add(MethodSpec.builder("robust", "Robust Scaling", MethodCategory.SCALING)
            .description("Centre by the median and divide by the inter-quartile range.")
            .useWhen("Standardise features when outliers would distort mean/standard-deviation scaling.")
            .caveat("Only one scaling method may be used; applied last.")
            .scaling()
            .transformer(p -> new RobustScaling()).build());

        // List.copyOf returns an unmodifiable list, and it would throw NullPointerException if any
        // element were null. The working ArrayList is not kept anywhere after this call.
        return List.copyOf(list);
    }

    // ---- Parameter helpers (map params, falling back to defaults) ----
    private static int getIntParam(Map<String, Object> p, String key, int def) {
        // A missing key and an explicit null value both give null here, so both end in the
        // default.
        Object value = p.get(key);
        // Any Number is accepted and narrowed with intValue. Integer 5 stays 5, Double 5.9 becomes
        // 5, and a Long beyond the int range wraps. A String "5" is not a Number, so it returns
        // def.
        return value instanceof Number numberValue ? numberValue.intValue() : def;
    }

    private static double getDoubleParam(Map<String, Object> p, String key, double def) {
        // Same lookup as getIntParam: missing and null both lead to the default.
        Object value = p.get(key);
        // Integer, Long and Double values all widen to double, so Integer 3 becomes 3.0. A
        // non-numeric value, such as a String, returns def.
        return value instanceof Number numberValue ? numberValue.doubleValue() : def;
    }

    private static String getStringParam(Map<String, Object> p, String key, String def) {
        // Unlike the numeric helpers, any non-null value is accepted here, whatever its type.
        Object value = p.get(key);
        // A non-string value is turned into text with toString, so an enum or number still reaches
        // the callers' equals checks as text. Only null falls back to def.
        return value != null ? value.toString() : def;
    }

    /** Force a window to a positive odd number (Savitzky–Golay / smoothing require it). */
    private static int toOddWindow(int size) {
        // Raises zero and negative sizes to 1 first. For example, 0 and -4 both become 1, which is
        // already odd.
        int n = Math.max(1, size);
        // Even sizes are bumped up by one: 6 becomes 7, while 7 is left as is. This cannot
        // overflow, because the largest int is odd and never reaches this addition.
        if (n % 2 == 0) {
            n += 1;
        }
        // The result is always odd and at least 1. The caller's upper bounds, such as 51, are not
        // applied here, so an input of 52 gives 53.
        return n;
    }
}
