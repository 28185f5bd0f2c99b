/*
 * Registers principal component analysis as an Explore method by assembling an AnalysisMethod from
 * lambdas that the shell calls at different times: the parameter list and note before a run, the
 * memory estimator, the runner that fits the model, the view that displays a run and the findings
 * that summarise it. Scaling is not a parameter here. The parameter limits and the fit both read
 * scaling from the session settings through scalingOf, so they agree. The runner wraps its
 * Projector in a PcaResult, and render and findings both retrieve that result from the RunRecord
 * by class.
 */
package app.pca;

import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.core.Scaling;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.engine.KneeFinder;
import de.daltatec.chemlab.engine.PcaEngine;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.RunRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;

/**
 * The definition of the PCA method for the Explore shell: parameters,
 * estimator, runner, view and findings, built over the
 * {@link PcaModel}-based panels. The data arrives from the Preprocess step,
 * which is also where scaling is configured; PCA reads the scaling from there.
 */
public final class PcaAnalysis {

    /** Builds the session-scoped PCA method. */
    public static AnalysisMethod definition(AnalysisSession session) {
        return AnalysisMethod.builder("pca", "PCA", AnalysisCategory.DIMENSIONALITY_REDUCTION)
            .setSummary("Principal Component Analysis: projects the samples onto the " +
                "orthogonal directions of maximum variance, summarising the dominant " +
                "structure of the data.")
            .setDetails("The first look at any multivariate dataset: groupings, trends, " +
                "outliers and the variables driving them.")
            .setHint("Uses the data exactly as it arrives from the Preprocess step " +
                "(scaling and all transforms are configured there).")
            .setTags("Jolliffe, Principal Component Analysis, 2nd ed., Springer 2002")
            .setParameters(data -> {
                // The component ceiling is the rank estimate under the current scaling, or 512
                // when no data is loaded yet, and is kept at 1 or more so the spinner range stays
                // valid. With a rank of 3 the range is 1 to 3 and the default is min(5, 3) = 3.
                int maxComponents = Math.max(
                    1, data == null ? 512
                        : PcaEngine.estimateComponents(data, scalingOf(session)));
                return List.of(
                    ParamSpec.intParam("components", "Number of components",
                        "Number of principal components to compute. Automatically "
                            + "limited to the data's rank so it can never error.",
                        Math.min(5, maxComponents), 1, maxComponents, 1),
                    ParamSpec.intParam("displayLimit", "Max samples to plot",
                        "Maximum number of samples drawn on scatter plots. "
                            + "Display-only — the fit always uses the full data.",
                        2000, 100, 1_000_000, 100));
            })
            .setNote(data -> scalingLabel(session))
            .setEstimator((data, params) -> {
                long m = data.sampleCount();
                long n = data.featureCount();
                long k = Math.min(m, n);
                // Counts values for two m×n matrices plus m×k and n×k factors, times 8, the byte
                // size of a double. For 100 samples and 50 features k = 50, giving 8 × (10 000 + 5
                // 000 + 2 500) = 140 000. Long arithmetic keeps a large m×n from overflowing int.
                return 8L * (m * n * 2 + m * k + n * k);
            })
            .setRunner((data, params, progress) -> {
                // The requested count is clamped again against a fresh rank estimate, because the
                // parameter bounds were set for the data seen when the form was built. Requesting
                // 5 when the rank is 3 fits 3 components.
                int requested = (Integer) params.get("components");
                int rank = PcaEngine.estimateComponents(data, scalingOf(session));
                Projector projector = PcaEngine.fitPca(data, scalingOf(session),
                    Math.min(requested, rank));
                // The rank is stored next to the model and later passed to PcaModel.load in
                // render.
                return List.of(new PcaResult(projector, rank));
            })
            .setView(() -> new PcaView(session))
            .setFindings(PcaAnalysis::findings)
            .build();
    }

    /** The scaling of the session's preprocessing settings (default if none). */
    private static Scaling scalingOf(AnalysisSession session) {
        return session.getSettings() != null
            ? session.getSettings().getScaling() : Scaling.UNIT_VARIANCE;
    }

    private static String scalingLabel(AnalysisSession session) {
        // Scaling constants other than the three named ones fall to the default text.
        String name = switch (scalingOf(session)) {
            case UNIT_VARIANCE -> "Autoscale (unit variance)";
            case PARETO -> "Pareto";
            case MEAN_CENTER -> "Mean-centre only";
            default -> "None (mean-centre only)";
        };
        String pipeline = session.getDatasetLabel();
        // The pipeline label is appended unless it is null, blank or "None" in any letter case.
        // With Pareto scaling and a label "SNV", the note reads "Scaling (from Preprocess): Pareto
        // ·  pipeline: SNV".
        String source = (pipeline == null || pipeline.isBlank()
                || "None".equalsIgnoreCase(pipeline))
            ? name : name + "  ·  pipeline: " + pipeline;
        return "Scaling (from Preprocess): " + source;
    }

    /** Text-level findings for a run. */
    private static List<Finding> findings(RunRecord record) {
        // A run without a PcaResult yields an empty list rather than failing.
        PcaResult outcome = record.resultOf(PcaResult.class);
        if (outcome == null) {
            return List.of();
        }
        Projector model = outcome.result();
        int components = model.componentCount();
        List<Finding> findings = new ArrayList<>();

        // The knee is a 1-based PC number. It is clamped to the computed count before indexing, so
        // a knee of 7 with 5 components reads cumulativeRatio[4].
        int knee = KneeFinder.findKnee(model.explainedRatio);
        // The elbow finding is always INFO. Its percentage is the cumulative share up to the
        // elbow, not the elbow component's own share.
        findings.add(new Finding(Finding.Level.INFO, "Suggested dimensionality",
            String.format(
                "The scree curve has its elbow at PC%d (%.1f%% cumulative variance). "
                    + "Components beyond the elbow add comparatively little.",
                knee, 100 * model.cumulativeRatio[Math.min(knee, components) - 1])));

        // The last cumulativeRatio entry is read as the cumulative fraction for all computed
        // components. Below 50% the finding becomes a warning.
        double captured = 100 * model.cumulativeRatio[components - 1];
        // Singular and plural wording are chosen together: one component reads "component
        // captures" and three read "components capture". With three components at 0.42 cumulative,
        // the text says 42.0% and the level is WARNING.
        findings.add(new Finding(
            captured < 50 ? Finding.Level.WARNING : Finding.Level.INFO,
            "Variance captured",
            String.format(
                "The %d computed component%s capture%s %.1f%% of the total variance.%s",
                components, components == 1 ? "" : "s",
                components == 1 ? "s" : "", captured,
                captured < 50
                    ? " Much of the data's variation is not shown — consider more "
                    + "components or check for noisy variables." : "")));

        // Warn when PC1 alone dominates the variance.
        double pc1 = 100 * model.explainedRatio[0];
        // The test is strict, so PC1 at exactly 90% adds no warning.
        if (pc1 > 90) {
            findings.add(new Finding(Finding.Level.WARNING, "One dominant component",
                String.format(
                    "PC1 alone explains %.1f%% of the variance. A single effect "
                        + "(often overall intensity or a baseline) dominates — verify "
                        + "that normalisation in Preprocess is appropriate.", pc1)));
        }
        return findings;
    }

    /** Typed result wrapper, also carrying the data's rank. */
    public record PcaResult(Projector result, int rank)
            implements ExploreExtensionA, ExploreExtensionB, ScoredValues {
        /**
         * Headline numbers for the run, all in percent except the count. The LinkedHashMap keeps
         * insertion order, so consumers see Components, Cumulative variance %, PC1 % and PC2 % in
         * that order. PC2 is added only when k > 1.
         */
        @Override
        public Map<String, Double> getScores() {
            Map<String, Double> scores = new LinkedHashMap<>();
            int k = result.componentCount();
            scores.put("Components", (double) k);
            scores.put("Cumulative variance %", 100 * result.cumulativeRatio[k - 1]);
            scores.put("PC1 %", 100 * result.explainedRatio[0]);
            if (k > 1) {
                scores.put("PC2 %", 100 * result.explainedRatio[1]);
            }
            return scores;
        }
    }

    // ========================================================================
    // View: the full PCA panel set over one model
    // ========================================================================

    private static final class PcaView implements ResultView {
        /**
         * The session, used in render to receive the fitted projector.
         */
        private final AnalysisSession context;

        /**
         * One model is handed to every section panel and to the export pane, so a single load in
         * render supplies all of them.
         */
        private final PcaModel model = new PcaModel();
        private final List<Section> sections;
        private final Node root;

        PcaView(AnalysisSession context) {
            this.context = context;
            this.sections = List.of(
                new Section("Scree Plot", new ScreePlotPanel(model).getNode()),
                new Section("Scores", new ScoresPanel(model).getNode()),
                new Section("Loadings", new LoadingsPane(model).getNode()),
                new Section("Biplot", new BiplotPanel(model).getNode()),
                new Section("Diagnostics", new DiagnosticsView(model).getNode()));
            // buildNode returns the export pane's node, while the plots are exposed separately
            // through sections().
            this.root = new ExportPane(model).getNode();
        }

        @Override
        public List<Section> sections() {
            return sections;
        }

        @Override
        public Node buildNode() {
            return root;
        }

        @Override
        public void render(RunRecord record) {
            PcaResult outcome = record.resultOf(PcaResult.class);
            if (outcome == null) {
                return;
            }
            // Pattern matching skips a parameter that is missing or not an Integer, which leaves
            // the model's previous value in place. Both limits are set before load, so they are
            // already in force when the model takes the new result.
            if (record.getParams().get("components") instanceof Integer maxComponents) {
                model.setLimit(maxComponents);
            }
            if (record.getParams().get("displayLimit") instanceof Integer displayLimit) {
                model.setMaxPoints(displayLimit);
            }
            model.load(outcome.result(), record.getDataset(),
                outcome.rank());
            // The same projector is also stored on the session through setProjector.
            context.setProjector(outcome.result());
        }

        @Override
        public void setOption(String key, Object value) {
            // Display limit is a display-only setting applied without recomputation.
            if ("displayLimit".equals(key) && value instanceof Integer limit
                    && model.hasResult()) {
                // The hasResult guard ignores a change made before any run. render later applies
                // the value from the run's own parameters.
                model.setMaxPointsAndResample(limit);
            }
        }
    }
}
