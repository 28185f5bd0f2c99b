/*
 * Lists the validation strategies offered for regression, each pairing an id and display label
 * with a factory that builds its settings with ranges fitted to a dataset's sample count.
 * buildConfig turns the values a settings editor collects into EvalOptions, falling back to a
 * default for any setting that is absent or not a Number. describe clamps those options to the
 * dataset and reports how many models the chosen strategy fits. The ids given to the Strategy
 * entries are the same strings that describe switches on, so a new strategy needs a case in both
 * switches or it falls to the defaults.
 */
package app.pca;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * The validation strategies offered for regression, with the settings each one asks for; their
 * splits come from {@link FoldSplitter#split(Dataset, EvalOptions)}.
 */
public final class CrossValidation {

    /** One validation strategy: its id, its label, and the settings it asks for on a dataset. */
    public static final class Strategy {

        private final String id;
        private final String label;
        /**
         * Called once per dataset, so ranges such as the maximum fold count follow that dataset's
         * sample count.
         */
        private final Function<Dataset, List<ParamSpec>> factory;

        Strategy(String id, String label, Function<Dataset, List<ParamSpec>> factory) {
            this.id = id;
            this.label = label;
            this.factory = factory;
        }

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }

        /** Builds the strategy's settings, with ranges that fit the given dataset. */
        public Function<Dataset, List<ParamSpec>> getFactory() {
            return factory;
        }
    }

    /**
     * List.of makes the list immutable, so strategies() can hand it out without copying; the order
     * here is the order shown to the user. Leave-p-out caps p at the sample count minus one and at
     * 5, but never below 1: 4 samples allow p up to 3, and a single sample still allows p = 1.
     */
    private static final List<Strategy> STRATEGIES = List.of(
            new Strategy("kfold", "K-fold cross-validation",
                    ds -> List.of(folds(ds), seed())),
            new Strategy("repeatedkfold", "Repeated k-fold cross-validation",
                    ds -> List.of(folds(ds),
                            ParamSpec.intParam("repeats", "Repeats", "How often the k-fold split is reshuffled and repeated", 3, 1, 50, 1),
                            seed())),
            new Strategy("loo", "Leave-one-out", ds -> List.of()),
            new Strategy("lpo", "Leave-p-out",
                    ds -> List.of(ParamSpec.intParam("p", "p", "Samples left out together in each split",
                            2, 1, Math.max(1, Math.min(5, ds.sampleCount() - 1)), 1))),
            new Strategy("holdout", "Hold-out split",
                    ds -> List.of(testRatio(), seed())),
            new Strategy("montecarlo", "Monte-Carlo (repeated hold-out)",
                    ds -> List.of(
                            ParamSpec.intParam("splits", "Splits", "Number of random hold-out splits", 20, 2, 500, 1),
                            testRatio(), seed())));

    private CrossValidation() { }

    /** Every strategy, in display order. */
    public static List<Strategy> strategies() {
        return STRATEGIES;
    }

    /** The strategy with this id, or null. */
    public static Strategy findStrategy(String id) {
        for (Strategy s : STRATEGIES) {
            // The strategy ids are all literals, so a null id never matches and the method returns
            // null rather than throwing.
            if (s.id().equals(id)) return s;
        }
        return null;
    }

    /** The options of a strategy from the settings its editor gives; missing settings take defaults. */
    public static EvalOptions buildConfig(String strategyId, Map<String, Object> values) {
        // values itself must not be null. Non-numeric entries fall back like missing ones, and
        // intValue truncates, so a folds value of 5.7 becomes 5.
        return new EvalOptions(strategyId,
                intValue(values.get("folds"), 5),
                values.get("testRatio") instanceof Number n ? n.doubleValue() : 0.2,
                intValue(values.get("repeats"), 1),
                intValue(values.get("splits"), 1),
                intValue(values.get("p"), 2),
                values.get("seed") instanceof Number n ? n.longValue() : 42L);
    }

    /** A sentence telling how the options split the dataset. */
    public static String describe(EvalOptions options, Dataset dataset) {
        int n = dataset.sampleCount();
        // Settings are clamped to what the dataset allows: with 3 samples, folds 5 gives k = 3 and
        // p = 5 gives p = 2.
        int k = Math.max(2, Math.min(options.folds(), n));
        int p = Math.max(1, Math.min(options.p(), n - 1));
        int repeats = Math.max(1, options.repeats());
        int splits = Math.max(1, options.splits());
        // Counted, not enumerated: leave-p-out has C(n, p) splits, too many to list just to count.
        long models = switch (options.strategyId()) {
            case "kfold" -> k;
            case "repeatedkfold" -> (long) k * repeats;
            case "loo" -> n;
            case "lpo" -> binomial(n, p);
            case "montecarlo" -> splits;
            // Hold-out trains a single model, so it shares the default count of 1 with any unknown
            // id.
            default -> 1;
        };
        String what = switch (options.strategyId()) {
            case "kfold" -> k + "-fold cross-validation";
            case "repeatedkfold" -> k + "-fold cross-validation, repeated " + repeats + " times";
            case "loo" -> "Leave-one-out";
            case "lpo" -> "Leave-" + p + "-out";
            // The ratio is shown as a whole percentage: 0.2 prints as "20 %".
            case "holdout" -> String.format(Locale.US, "One hold-out split testing %.0f %% of the samples",
                    options.testRatio() * 100);
            case "montecarlo" -> String.format(Locale.US, "%d random hold-out splits testing %.0f %% of the samples",
                    splits, options.testRatio() * 100);
            default -> options.strategyId();
        };
        // For example kfold with folds 5 on 40 samples gives "5-fold cross-validation: 5 models on
        // 40 samples."
        return what + ": " + models + (models == 1 ? " model" : " models") + " on " + n + " samples.";
    }

    private static long binomial(int n, int p) {
        long c = 1;
        // Multiplying before dividing keeps every step exact: after step i, c equals C(n-p+i, i),
        // a whole number. For n = 5, p = 2: i = 1 gives 4, then i = 2 gives 4·5/2 = 10.
        for (int i = 1; i <= p; i++) c = c * (n - p + i) / i;
        return c;
    }

    private static ParamSpec folds(Dataset ds) {
        // The fold count runs from 2 to at most 20 and never past the sample count, defaulting to
        // 5 when that fits: 12 samples allow 2..12 with default 5, 3 samples allow 2..3 with
        // default 3, and 1 sample still allows 2.
        int max = Math.max(2, Math.min(20, ds.sampleCount()));
        return ParamSpec.intParam("folds", "Folds", "Number of folds", Math.min(5, max), 2, max, 1);
    }

    private static ParamSpec testRatio() {
        return ParamSpec.doubleParam("testRatio", "Test share", "Share of samples held out for testing",
                0.2, 0.05, 0.5, 0.05);
    }

    private static ParamSpec seed() {
        // The seed may be any non-negative int; buildConfig reads it back as a long and defaults
        // to 42.
        return ParamSpec.intParam("seed", "Random seed", "Fixes the random split", 42, 0, Integer.MAX_VALUE, 1);
    }

    private static int intValue(Object value, int fallback) {
        // Any Number is accepted, so doubles and longs from the editor are narrowed to int.
        return value instanceof Number n ? n.intValue() : fallback;
    }
}
