/*
 * Builds a JavaFX tab that plots PCA sample scores for a chosen component pair as a scatter chart,
 * and draws variable loadings as arrows from the origin on an overlay. Every control change, data
 * listener call and style change ends in refresh, which rebuilds the plot from scratch. It copies
 * the selected rows' scores into PlotData, derives a vector scale from the largest score and
 * loading magnitudes, fixes symmetric axis bounds, and registers a redraw task that draws the
 * top-ranked loadings. All controls must exist before populatePairs or refresh run, because both
 * read them.
 */
package app.pca;

import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.ui.plot.PlotPane;
import de.daltatec.chemlab.ui.plot.PlotStyle;
import de.daltatec.chemlab.ui.plot.PlotStyler;
import de.daltatec.chemlab.ui.plot.ScatterPlotFactory;
import de.daltatec.chemlab.ui.plot.StyleControls;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ScatterChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;

/** Biplot tab — samples (scores) as points and variables (loadings) as vectors
 *  from the origin, on a chosen pair of components, customizable through the
 *  shared plot-appearance controls. Loading vectors are drawn as a JavaFX
 *  overlay via {@link PlotPane}.
 *  The view shows top‑N loadings (ranked, optionally by sign) and always
 *  auto-scales to fit the score and loading extent — no cutoff, no clipping. */
public final class BiplotPanel {

    /**
     * Worked example with scaling on and the slider at 1.0: maxScore 5 and maxLoad 0.5 give a
     * factor of 10 × 0.40 = 4, so the longest loading component, 0.5, reaches 2.0 in score units.
     */
    private static final double VECTOR_TARGET_FRAC = 0.40;   // biggest vector fills 40 % of score extent

    private final PcaModel model;
    private final VBox root = new VBox(12);
    private final VBox chartBox = new VBox();
    private ComboBox<String> pairSelector;
    private ComboBox<String> showSelector;
    private CheckBox scaleCheck;
    private CheckBox labelCheck;
    private Slider lengthSlider;
    private ComboBox<String> vectorSelector;
    private Spinner<Integer> topNSpinner;
    private ComboBox<String> rankSelector;
    /**
     * Kept so the next refresh can reset the previous plot before replacing it.
     */
    private PlotPane currentPlot;

    /**
     * buildControls runs before the listeners are attached, because it ends in populatePairs and
     * refresh, which read every control.
     */
    public BiplotPanel(PcaModel model) {
        this.model = model;
        buildControls();
        model.addDataListener(this::populatePairs);
        model.getStyle().addListener(this::refresh);
    }

    public Node getNode() { return root; }

    private void buildControls() {
        pairSelector = new ComboBox<>();
        // populatePairs sets this value, so a data change can trigger refresh both here and from
        // its own explicit call.
        pairSelector.valueProperty().addListener((o, a, b) -> refresh());

        showSelector = new ComboBox<>();
        showSelector.getItems().setAll("Both", "Scores only", "Loadings only");
        showSelector.setValue("Both");
        showSelector.valueProperty().addListener((o, a, b) -> refresh());

        scaleCheck = new CheckBox("Scale vectors to scores");
        scaleCheck.setSelected(true);
        scaleCheck.selectedProperty().addListener((o, a, b) -> refresh());

        labelCheck = new CheckBox("Vector labels");
        labelCheck.setSelected(true);
        labelCheck.selectedProperty().addListener((o, a, b) -> refresh());

        // Multiplies vector length in both scaling modes, from 0.2 to 3.0 times, starting at 1.0.
        lengthSlider = new Slider(0.2, 3.0, 1.0);
        lengthSlider.setPrefWidth(130);
        lengthSlider.valueProperty().addListener((o, a, b) -> refresh());

        vectorSelector = new ComboBox<>();
        vectorSelector.getItems().setAll("Top 5", "Top 10", "Top 20", "Top N\u2026", "All");
        vectorSelector.setValue("Top 10");
        vectorSelector.setTooltip(new Tooltip("How many loading vectors (features) to draw"));
        // The spinner state is synced before refresh so topCount reads a matching control state.
        vectorSelector.valueProperty().addListener((o, a, b) -> { syncSpinnerEnabled(); refresh(); });

        // Arguments are minimum 1, maximum 100000, initial 15 and step 5. The spinner starts
        // disabled because "Top 10" is the default choice.
        topNSpinner = new Spinner<>(1, 100000, 15, 5);
        topNSpinner.setEditable(true);
        topNSpinner.setPrefWidth(90);
        topNSpinner.setDisable(true);
        topNSpinner.setTooltip(new Tooltip("User-defined number of top loading vectors"));
        // An emptied field commits no number; the last one is put back.
        topNSpinner.valueProperty().addListener((o, a, b) -> {
            // Writing the old value back fires this listener again with a non-null value, and that
            // second call performs the refresh.
            if (b == null) topNSpinner.getValueFactory().setValue(a); else refresh();
        });

        rankSelector = new ComboBox<>();
        rankSelector.getItems().setAll("Absolute magnitude", "Positive only", "Negative only");
        rankSelector.setValue("Absolute magnitude");
        rankSelector.setTooltip(new Tooltip("Ranking criterion for the top loadings. Positive/Negative filter by the sign of the loading on the X-axis component, ranked by magnitude."));
        rankSelector.valueProperty().addListener((o, a, b) -> refresh());

        HBox controls = new HBox(14,
                labeledField("Components", pairSelector),
                labeledField("Show", showSelector),
                labeledField("Vectors", vectorSelector),
                labeledField("Top N", topNSpinner),
                labeledField("Rank by", rankSelector),
                scaleCheck, labelCheck, labeledField("Vector length", lengthSlider));
        controls.setPadding(new Insets(2));

        // The chart area takes all spare vertical space but never shrinks below 440 pixels.
        VBox.setVgrow(chartBox, Priority.ALWAYS);
        chartBox.setMinHeight(440);
        root.getChildren().addAll(controls, StyleControls.buildStylePane(model.getStyle(), true, "biplot"),
                chartBox);
        // Called last, because it triggers refresh, which reads every control built above.
        populatePairs();
    }

    /**
     * Lists each unordered pair i < j once. For example, 3 components give "PC1 vs PC2", "PC1 vs
     * PC3" and "PC2 vs PC3", while fewer than 2 give no items.
     */
    private void populatePairs() {
        int n = model.getComponentCount();
        String prev = pairSelector.getValue();
        pairSelector.getItems().clear();
        for (int i = 1; i <= n; i++) {
            for (int j = i + 1; j <= n; j++) {
                pairSelector.getItems().add("PC" + i + " vs PC" + j);
            }
        }
        // Keeps the previous pair if it is still offered, otherwise falls back to the first pair.
        if (prev != null && pairSelector.getItems().contains(prev)) {
            pairSelector.setValue(prev);
        } else if (!pairSelector.getItems().isEmpty()) {
            pairSelector.setValue(pairSelector.getItems().get(0));
        }
        // Rebuilds the chart even when the selected pair string did not change, since the
        // underlying result may have.
        refresh();
    }

    private void refresh() {
        // The old plot is reset before the early return, so a stale chart or overlay never stays
        // visible.
        if (currentPlot != null) { currentPlot.reset(); currentPlot = null; }
        // Covers both a missing PCA result and an empty pair list. The user sees a hint instead of
        // an empty chart.
        if (!model.hasResult() || pairSelector.getValue() == null) {
            chartBox.getChildren().setAll(mutedLabel("Compute PCA (with at least 2 components) to see the biplot."));
            return;
        }
        // Yields zero-based component indices used directly as score and loading columns.
        int[] pair = parsePair(pairSelector.getValue());
        int cx = pair[0], cy = pair[1];
        String show = showSelector.getValue();
        // Any value other than the two exclusive options shows both scores and loadings.
        boolean showScores = !"Loadings only".equals(show);
        boolean showLoadings = !"Scores only".equals(show);

        Projector proj = model.getEffectiveResult();
        int[] rows = model.getSampleIndices();

        ScatterPlotFactory.PlotData data = new ScatterPlotFactory.PlotData();
        // With scores hidden, the arrays are empty, so the chart still gets axes but no points.
        int n = showScores ? rows.length : 0;
        data.xValues = new double[n];
        data.yValues = new double[n];
        data.rowIds = new int[n];
        // Group labels are only filled when the dataset has labels and at least one point is
        // drawn.
        data.groups = (model.getDataset() != null && model.getDataset().getLabels() != null && n > 0)
                ? new String[n] : null;
        for (int i = 0; i < n; i++) {
            // Scores are indexed by the original row number from getSampleIndices, not by position
            // i. rowIds keeps that number for tooltips.
            data.xValues[i] = proj.scores[rows[i]][cx];
            data.yValues[i] = proj.scores[rows[i]][cy];
            data.rowIds[i] = rows[i];
            if (data.groups != null) data.groups[i] = model.getDataset().getLabels()[rows[i]];
        }

        PlotStyle st = model.getStyle();
        // The tooltip shows a one-based sample number, and no tooltip function is passed when
        // scores are hidden.
        PlotPane plot = ScatterPlotFactory.createScatterChart(model,
                PlotStyler.getTitleOr(st, "biplot", "PCA Biplot"),
                PlotStyler.getXLabelOr(st, "biplot", axisLabel("PC", cx)),
                PlotStyler.getYLabelOr(st, "biplot", axisLabel("PC", cy)),
                data, showScores ? idx -> "Sample " + (data.rowIds[idx] + 1) : null);
        currentPlot = plot;

        @SuppressWarnings("unchecked")
        ScatterChart<Number, Number> chart = (ScatterChart<Number, Number>) plot.getChart();

        // When scores are hidden this falls back to the loading maximum, so the ratio is 1 and the
        // longest vector becomes 0.40 × slider.
        double maxScore = globalMaxMagnitude(proj, rows, cx, cy, showScores);
        double maxLoad = globalMaxMagnitude(proj, cx, cy);
        double baseScale;
        // Unchecked, the raw loadings are only multiplied by the slider value, so they may be tiny
        // or huge next to the scores.
        if (scaleCheck.isSelected() && maxLoad > 0) {
            baseScale = (maxScore / maxLoad) * VECTOR_TARGET_FRAC * lengthSlider.getValue();
        } else {
            baseScale = lengthSlider.getValue();
        }
        double scale = baseScale;

        // Axis bounds are fixed before the overlay task, since dataToLocal maps arrow coordinates
        // through these axes.
        setAxisBounds(chart, proj, rows, cx, cy, showScores, showLoadings, scale);

        if (showLoadings) {
            drawLoadings(plot, proj, cx, cy, scale);
        }

        VBox.setVgrow(plot.getNode(), Priority.ALWAYS);
        chartBox.getChildren().setAll(plot.getNode());
    }

    /** Select top‑N loadings (ranked by magnitude on the chosen pair of
     *  components, optionally filtered by sign on the X‑axis component) and draw
     *  each as an arrow from the origin, in logical data coordinates of the chart axes. */
    private void drawLoadings(PlotPane plot, Projector proj,
                              int cx, int cy, double scale) {
        // The selection is computed once per refresh. Any control change rebuilds the plot and
        // therefore reselects.
        List<Integer> selected = selectLoadings(proj, cx, cy);
        String[] featNames = model.getDataset().getFeatureNames();
        // Picks a lighter red for dark styles and a deeper red for light ones.
        Color lc = model.getStyle().isDark() ? Color.web("#F87171") : Color.web("#B91C1C");

        // The task clears the overlay first, so each run replaces the arrows rather than stacking
        // duplicates. If the plot is not ready, it leaves the overlay empty.
        plot.addRedrawTask(() -> {
            plot.getOverlay().getChildren().clear();
            if (!plot.isPlotReady()) return;
            // The data origin maps to pixel coordinates once, and each arrow's tail starts there.
            Point2D o = plot.dataToLocal(0, 0);
            for (int f : selected) {
                // The same scale used for the axis bounds is applied here, so every tip falls
                // inside the visible range.
                double dx = proj.loadings[f][cx] * scale;
                double dy = proj.loadings[f][cy] * scale;
                Point2D tip = plot.dataToLocal(dx, dy);
                Line line = new Line(o.getX(), o.getY(), tip.getX(), tip.getY());
                line.setStroke(lc);
                line.setStrokeWidth(1.3);
                plot.getOverlay().getChildren().add(line);
                plot.getOverlay().getChildren().add(arrowHead(o, tip, lc));
                if (labelCheck.isSelected()) {
                    // The label sits 3 pixels to the right of the arrow tip.
                    javafx.scene.text.Text t = new javafx.scene.text.Text(
                            tip.getX() + 3, tip.getY(), featNames[f]);
                    t.setFill(lc);
                    t.setStyle("-fx-font-size: 10px;");
                    plot.getOverlay().getChildren().add(t);
                }
            }
        });
    }

    /** Choose which loading indices to draw, filtered by the sign of the loading
     *  on the X-axis component if a positive-only / negative-only criterion is
     *  chosen, ranked by magnitude on the selected pair of components (favouring
     *  the strongest contributors), then capped to the top N. */
    private List<Integer> selectLoadings(Projector proj, int cx, int cy) {
        // The value is read once per call; the switch below compares it against the three menu
        // strings.
        String rank = rankSelector.getValue();
        List<Integer> idx = new ArrayList<>();
        for (int f = 0; f < proj.loadings.length; f++) {
            // The sign filter uses only the X-axis component, and a zero loading counts as
            // positive.
            double dx = proj.loadings[f][cx];
            boolean keep = switch (rank) {
                case "Positive only" -> dx >= 0;
                case "Negative only" -> dx < 0;
                default -> true;       // Absolute magnitude: keep all, rank by magnitude
            };
            if (!keep) continue;
            idx.add(f);
        }
        // rank by absolute magnitude (largest Euclidean contribution first)
        idx.sort((a, b) -> Double.compare(squaredLoading(proj, b, cx, cy),
                                          squaredLoading(proj, a, cx, cy)));
        // For example, 30 kept features with "Top 10" return the first 10 after sorting. "All"
        // gives -1, which skips the cap.
        int n = topCount();
        if (n >= 0 && idx.size() > n) {
            // Copies the sublist so the returned list does not depend on idx.
            return new ArrayList<>(idx.subList(0, n));
        }
        return idx;
    }

    /**
     * Squared length gives the same ordering as Euclidean length, without a square root.
     */
    private double squaredLoading(Projector proj, int i, int cx, int cy) {
        double dx = proj.loadings[i][cx], dy = proj.loadings[i][cy];
        return dx * dx + dy * dy;
    }

    /** The requested N (or {@code -1} for "All"). */
    private int topCount() {
        // An unexpected selector value falls back to 10.
        return switch (vectorSelector.getValue()) {
            case "Top 5" -> 5;
            case "Top 10" -> 10;
            case "Top 20" -> 20;
            case "Top N\u2026" -> topNSpinner.getValue();
            case "All" -> -1;
            default -> 10;
        };
    }

    private void syncSpinnerEnabled() {
        topNSpinner.setDisable(!"Top N\u2026".equals(vectorSelector.getValue()));
    }

    /**
     * Builds a triangle at the tip with two points 7 pixels back, at ±150° from the line
     * direction. A rightward line (angle 0) gives corners at about (tip.x − 6.06, tip.y ± 3.5).
     */
    private Polygon arrowHead(Point2D from, Point2D to, Color c) {
        double ang = Math.atan2(to.getY() - from.getY(), to.getX() - from.getX());
        double len = 7;
        double a1 = ang + Math.toRadians(150);
        double a2 = ang - Math.toRadians(150);
        Polygon arrow = new Polygon(
                to.getX(), to.getY(),
                to.getX() + len * Math.cos(a1), to.getY() + len * Math.sin(a1),
                to.getX() + len * Math.cos(a2), to.getY() + len * Math.sin(a2));
        arrow.setFill(c);
        return arrow;
    }

    /** Symmetric axis ranges that always contain drawn scores and loading tips
     *  with a small margin (no clipping). */
    private void setAxisBounds(ScatterChart<Number, Number> chart, Projector proj,
                               int[] rows, int cx, int cy,
                               boolean showScores, boolean showLoadings, double scale) {
        // The small floor keeps the bounds non-zero when every drawn value is zero.
        double rx = 1e-6, ry = 1e-6;
        if (showScores) {
            for (int row : rows) {
                rx = Math.max(rx, Math.abs(proj.scores[row][cx]));
                ry = Math.max(ry, Math.abs(proj.scores[row][cy]));
            }
        }
        if (showLoadings) {
            for (double[] e : proj.loadings) {
                // All loadings count, not only the selected top N, so the axes stay put when the
                // vector count or rank filter changes.
                rx = Math.max(rx, Math.abs(e[cx] * scale));
                ry = Math.max(ry, Math.abs(e[cy] * scale));
            }
        }
        // Example: rx = 2 gives x bounds of ±2.2 and a tick unit of 0.44, that is five ticks on
        // each side of zero.
        double pad = 1.10;   // 10 % margin around the data
        NumberAxis x = (NumberAxis) chart.getXAxis();
        NumberAxis y = (NumberAxis) chart.getYAxis();
        // Auto-ranging is turned off so the chart keeps these symmetric bounds, with the origin
        // centred.
        x.setAutoRanging(false);
        y.setAutoRanging(false);
        x.setLowerBound(-rx * pad);
        x.setUpperBound(rx * pad);
        y.setLowerBound(-ry * pad);
        y.setUpperBound(ry * pad);
        x.setTickUnit(rx * pad / 5);
        y.setTickUnit(ry * pad / 5);
    }

    /** Largest |coordinate| of the drawn scores on the selected X/Y components,
     *  or of the loadings when scores are hidden
     *  (so vectors auto-scale against exactly what is shown). */
    private double globalMaxMagnitude(Projector proj, int[] rows, int cx, int cy,
                                      boolean showScores) {
        // Delegates to the loading maximum so the caller's scale ratio becomes 1.
        if (!showScores) return globalMaxMagnitude(proj, cx, cy);
        // The floor of 1e-9 keeps the result positive, so the ratio in refresh never divides by
        // zero.
        double max = 1e-9;
        for (int row : rows) {
            max = Math.max(max, Math.max(
                    Math.abs(proj.scores[row][cx]), Math.abs(proj.scores[row][cy])));
        }
        return max;
    }

    /** Largest |loading| on the selected X/Y components across all features. */
    private double globalMaxMagnitude(Projector proj, int cx, int cy) {
        // The same floor applies here; the maximum is taken over both selected components of every
        // feature.
        double max = 1e-9;
        for (double[] e : proj.loadings) {
            max = Math.max(max, Math.max(Math.abs(e[cx]), Math.abs(e[cy])));
        }
        return max;
    }

    /**
     * Example: "PC2 vs PC3" becomes "2 vs 3", which yields {1, 2}. Only strings built by
     * populatePairs parse.
     */
    private int[] parsePair(String s) {
        String[] parts = s.replace("PC", "").split(" vs ");
        return new int[]{Integer.parseInt(parts[0].trim()) - 1, Integer.parseInt(parts[1].trim()) - 1};
    }

    private String axisLabel(String prefix, int idx) {
        // The explained ratio is a fraction, so 0.4237 becomes "PC1 (42.4%)". Locale.US keeps the
        // decimal point independent of the system locale.
        double pc = model.getEffectiveResult().explainedRatio[idx] * 100;
        return String.format(java.util.Locale.US, "%s%d (%.1f%%)", prefix, idx + 1, pc);
    }

    /**
     * Stacks a styled caption above its control, with a 2-pixel gap.
     */
    private VBox labeledField(String label, Node field) {
        Label l = new Label(label);
        l.getStyleClass().add("field-label");
        return new VBox(2, l, field);
    }

    /**
     * Placeholder text shown in the chart area when there is no result to plot.
     */
    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("text-muted");
        return l;
    }
}
