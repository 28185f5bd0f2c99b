/*
 * Builds distribution figures for one numeric column that is split into classes. createPlotCard
 * wraps a title, the plot and a footer of per-class sample counts in a card. HISTOGRAM and DENSITY
 * become JavaFX area and line charts over one shared data range. VIOLIN, BOX and BOX_VIOLIN go to
 * PlotPanel, which draws shapes by hand onto a Pane and redraws whenever its rounded size changes.
 * Every plot asks ColorPalettes for a class colour using the class key, the class order, the style
 * and the class's position in the map. The range, bandwidth, kernel density and quantile helpers
 * serve both paths.
 */
package de.daltatec.chemlab.ui.plot;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

/**
 * Statistical distribution plots (violin, box, violin+box, histogram, density). The shared
 * {@link PlotStyle} colours every class and styles the axes; the plot panel redraws itself
 * when it is resized, so the figure always fills its area.
 */
public final class DistributionPlot {

    /**
     * VIOLIN, BOX and BOX_VIOLIN are drawn by PlotPanel; HISTOGRAM and DENSITY become JavaFX
     * charts.
     */
    public enum Type { VIOLIN, BOX, BOX_VIOLIN, HISTOGRAM, DENSITY }

    /** Builds one styled, self-contained card node for a column's class distributions. */
    public static Node createPlotCard(String column, LinkedHashMap<String, double[]> classSamples,
                                      Type type, PlotStyle style, boolean showPoints, boolean showMean,
                                      List<String> classOrder) {
        Label title = new Label("Distribution of " + column);
        title.getStyleClass().add("card-title");
        Node plot;
        // The default branch covers VIOLIN, BOX and BOX_VIOLIN, which all render through
        // PlotPanel.
        switch (type) {
            case HISTOGRAM:
                plot = createHistogram(classSamples, style, classOrder);
                break;
            case DENSITY:
                plot = createDensityChart(classSamples, style, classOrder);
                break;
            default:
                plot = new PlotPanel(column, classSamples, type, style, showPoints, showMean, classOrder).getNode();
                break;
        }
        // Lets the plot take the card's spare height between the title and the footer.
        VBox.setVgrow(plot, Priority.ALWAYS);
        // Counts are raw array lengths, so non-finite values are included. With class A of 3 and
        // class B of 5 the footer reads Samples per class:  A (n=3)   ·   B (n=5). The separator
        // is written only before the second and later entries.
        StringBuilder counts = new StringBuilder("Samples per class:  ");
        int idx = 0;
        for (Map.Entry<String, double[]> e : classSamples.entrySet()) {
            if (idx++ > 0) counts.append("   ·   ");
            counts.append(e.getKey()).append(" (n=").append(e.getValue().length).append(")");
        }
        Label footer = new Label(counts.toString());
        footer.getStyleClass().add("text-muted");
        VBox card = new VBox(8, title, plot, footer);
        card.getStyleClass().add("card");
        return card;
    }

    private static Node createDensityChart(LinkedHashMap<String, double[]> classSamples, PlotStyle style,
                                            List<String> classOrder) {
        // The x range covers every finite value of all classes plus a 5% margin, so all curves
        // share one axis.
        double[] range = computeDataRange(classSamples);
        NumberAxis xAxis = new NumberAxis();
        NumberAxis yAxis = new NumberAxis();
        xAxis.setLabel("Value");
        yAxis.setLabel("Density");
        xAxis.setForceZeroInRange(false);
        LineChart<Number, Number> chart = new LineChart<>(xAxis, yAxis);
        chart.setTitle("Density");
        chart.setAnimated(false);
        chart.setCreateSymbols(false);
        // Maps each series object, by reference, to its class colour; ChartColorizer looks the
        // colours up through this map.
        Map<XYChart.Series<Number, Number>, Color> seriesColor = new IdentityHashMap<>();
        int idx = 0;
        for (Map.Entry<String, double[]> e : classSamples.entrySet()) {
            XYChart.Series<Number, Number> series = new XYChart.Series<>();
            series.setName(e.getKey());
            // Bandwidth is computed per class, so each curve is smoothed by that class's own
            // spread.
            double h = bandwidth(e.getValue());
            // Gives 129 evenly spaced points from range[0] to range[1] inclusive; with range [0,
            // 12.8] they sit 0.1 apart.
            int samples = 128;
            for (int i = 0; i <= samples; i++) {
                double x = range[0] + (range[1] - range[0]) * i / samples;
                series.getData().add(new XYChart.Data<>(x, kernelDensity(e.getValue(), x, h)));
            }
            chart.getData().add(series);
            seriesColor.put(series, ColorPalettes.colorForWithStyle(e.getKey(), classOrder, style, idx++));
        }
        ChartColorizer.colorSeries(chart, seriesColor::get, 0.20);
        PlotStyler.applyStyle(chart, style);
        VBox.setVgrow(chart, Priority.ALWAYS);
        return chart;
    }

    private static Node createHistogram(LinkedHashMap<String, double[]> classSamples, PlotStyle style,
                                         List<String> classOrder) {
        double[] range = computeDataRange(classSamples);
        // Always uses 24 equal-width bins over the shared data range; with range [1.5, 12.5] the
        // step is 11/24 ≈ 0.458.
        int bins = 24;
        double step = (range[1] - range[0]) / bins;
        // Keeps the division in the binning loop from using a zero or negative step.
        if (step <= 0) {
            step = 1.0;
        }
        NumberAxis xAxis = new NumberAxis();
        NumberAxis yAxis = new NumberAxis();
        xAxis.setLabel("Value");
        yAxis.setLabel("Count");
        xAxis.setForceZeroInRange(false);
        AreaChart<Number, Number> chart = new AreaChart<>(xAxis, yAxis);
        chart.setTitle("Histogram");
        chart.setAnimated(false);
        chart.setCreateSymbols(false);
        Map<XYChart.Series<Number, Number>, Color> seriesColor = new IdentityHashMap<>();
        int idx = 0;
        for (Map.Entry<String, double[]> e : classSamples.entrySet()) {
            int[] counts = new int[bins];
            for (double v : e.getValue()) {
                if (!Double.isFinite(v)) {
                    continue;
                }
                // The cast truncates toward zero, and the clamp keeps out-of-range indices in bins
                // 0..23. For example, v = 12.5 gives 11 / 0.458 = 24, which lands in bin 23.
                int bin = (int) ((v - range[0]) / step);
                counts[Math.max(0, Math.min(bins - 1, bin))]++;
            }
            XYChart.Series<Number, Number> series = new XYChart.Series<>();
            series.setName(e.getKey());
            for (int bin = 0; bin < bins; bin++) {
                // Each count is plotted at its bin's centre, for example bin 0 at 1.5 + 0.5 ·
                // 0.458 ≈ 1.73.
                series.getData().add(new XYChart.Data<>(range[0] + (bin + 0.5) * step, counts[bin]));
            }
            chart.getData().add(series);
            seriesColor.put(series, ColorPalettes.colorForWithStyle(e.getKey(), classOrder, style, idx++));
        }
        ChartColorizer.colorSeries(chart, seriesColor::get);
        PlotStyler.applyStyle(chart, style);
        VBox.setVgrow(chart, Priority.ALWAYS);
        return chart;
    }

    /**
     * Hand-drawn violin and box panel. All shapes are children of one Pane, and redraw rebuilds
     * them from scratch when the Pane's size changes. The samples, type, style and flags are fixed
     * at construction.
     */
    private static final class PlotPanel {
        private final String title;
        private final LinkedHashMap<String, double[]> samples;
        private final Type type;
        private final PlotStyle style;
        private final boolean showPoints;
        private final boolean showMean;
        private final Pane canvas = new Pane();
        private final List<String> classOrder;
        /**
         * Last drawn size in whole pixels; -1 means nothing has been drawn yet, so the first
         * layout pass always draws.
         */
        private int lastWidth = -1;
        private int lastHeight = -1;

        PlotPanel(String title, LinkedHashMap<String, double[]> samples, Type type, PlotStyle style,
                  boolean showPoints, boolean showMean, List<String> classOrder) {
            this.classOrder = classOrder;
            this.title = title;
            this.samples = samples;
            this.type = type;
            this.style = style;
            this.showPoints = showPoints;
            this.showMean = showMean;
            canvas.setMinHeight(200);
            canvas.setPrefHeight(320);
            // The background is taken from the theme once, at construction.
            canvas.setStyle("-fx-background-color: " + ColorPalettes.toHexString(style.getBackgroundColor()) + ";");
            // Layout passes change the Pane's width and height, and each change calls redraw.
            canvas.widthProperty().addListener((o, ov, nv) -> redraw());
            canvas.heightProperty().addListener((o, ov, nv) -> redraw());
        }

        Node getNode() {
            VBox.setVgrow(canvas, Priority.ALWAYS);
            return canvas;
        }

        private void redraw() {
            double width = canvas.getWidth();
            double height = canvas.getHeight();
            // Rounding to whole pixels skips redraws for sub-pixel changes, and also for a second
            // width or height event that brings the same rounded size.
            if ((int) Math.round(width) == lastWidth && (int) Math.round(height) == lastHeight) {
                return;
            }
            lastWidth = (int) Math.round(width);
            lastHeight = (int) Math.round(height);
            // Clearing happens before the size check, so a panel under 60 px in either dimension,
            // or with no classes, stays empty rather than showing an old drawing.
            canvas.getChildren().clear();
            if (width < 60 || height < 60 || samples.isEmpty()) {
                return;
            }
            double padLeft = 54;
            double padBottom = 34;
            double padTop = 28;
            double padRight = 12;
            // Plot area after padding; a 400 × 320 canvas gives 334 px wide by 258 px high.
            double plotHeight = height - padTop - padBottom;
            double plotWidth = width - padLeft - padRight;
            // The range depends on type and showPoints; for violins it is widened by three
            // bandwidths so the density tails fit.
            double[] range = DistributionPlot.computeRange(samples, type, showPoints);
            double low = range[0];
            double high = range[1];
            // Keeps the span positive, because toCanvasY and the tick values divide by high − low.
            if (high - low < 1e-12) {
                high = low + 1.0;
            }
            Color textColor = style.getTextColor();
            // Draws six grid lines and labels at 0%, 20% … 100% of the range, with value rising as
            // y falls; with low 0 and high 10 the labels read 0.00, 2.00, …, 10.00.
            for (int i = 0; i <= 5; i++) {
                double value = low + (high - low) * i / 5.0;
                double y = padTop + plotHeight - plotHeight * i / 5.0;
                Line gridLine = new Line(padLeft, y, padLeft + plotWidth, y);
                gridLine.setStroke(style.getGridColor());
                gridLine.setStrokeWidth(0.6);
                canvas.getChildren().add(gridLine);
                Text axisLabel = new Text(6, y + 4, String.format(Locale.US, "%.2f", PlotStyler.snapToZero(value, 2)));
                axisLabel.setFill(textColor);
                axisLabel.setStyle("-fx-font-size: 10px;");
                canvas.getChildren().add(axisLabel);
            }
            Text heading = new Text(6, 14, title);
            heading.setFill(textColor);
            heading.setStyle("-fx-font-size: 10px; -fx-font-weight: bold;");
            canvas.getChildren().add(heading);

            // Each class gets an equal slot; with plotWidth 334 and two classes the slots are 167
            // px wide and centred at x 137.5 and 304.5.
            double groupWidth = plotWidth / samples.size();
            int idx = 0;
            for (Map.Entry<String, double[]> e : samples.entrySet()) {
                double centerX = padLeft + groupWidth * (idx + 0.5);
                Color color = ColorPalettes.colorForWithStyle(e.getKey(), classOrder, style, idx);
                drawDistribution(e.getValue(), idx, centerX, groupWidth, padTop, plotHeight, low, high, color);
                // Shifts the label left by about 3.2 px per character, capped at half the slot, to
                // roughly centre it; Control moves 22.4 px.
                Text classLabel = new Text(centerX - Math.min(groupWidth / 2, fitLabel(e.getKey()).length() * 3.2),
                                           padTop + plotHeight + 20, e.getKey());
                classLabel.setFill(textColor);
                classLabel.setStyle("-fx-font-size: 11px;");
                canvas.getChildren().add(classLabel);
                idx++;
            }
        }

        /**
         * Returns the label unchanged; only its length is used for positioning.
         */
        private String fitLabel(String label) {
            return label;
        }

        private void drawDistribution(double[] values, int classIndex, double centerX, double groupWidth,
                                      double padTop, double plotHeight, double low, double high, Color color) {
            if (values.length == 0) {
                return;
            }
            // The violin half-width is 38% of the slot, capped at 60 px; a 167 px slot gives
            // 63.46, so 60.
            double maxHalfWidth = Math.min(groupWidth * 0.38, 60);
            // Maps a data value to canvas y, with low at the bottom edge of the plot area and high
            // at its top.
            DoubleUnaryOperator toCanvasY = value -> padTop + plotHeight - plotHeight * (value - low) / (high - low);
            boolean violin = type == Type.VIOLIN || type == Type.BOX_VIOLIN;
            boolean box = type == Type.BOX || type == Type.BOX_VIOLIN;
            double bandwidth = bandwidth(values);
            // Stays 1.0 unless a violin is drawn; only the violin branch of the point jitter reads
            // it.
            double densityPeak = 1.0;
            if (violin) {
                // Samples 65 densities over the whole axis range, not just this class's data, so
                // all violins share one vertical scale.
                int steps = 64;
                double[] yValues = new double[steps + 1];
                double peak = 0;
                for (int i = 0; i <= steps; i++) {
                    yValues[i] = kernelDensity(values, low + (high - low) * i / steps, bandwidth);
                    peak = Math.max(peak, yValues[i]);
                }
                // Dividing by the peak makes the widest point exactly maxHalfWidth; a zero peak
                // falls back to 1 so the division stays defined.
                densityPeak = peak > 0 ? peak : 1.0;
                Polygon shape = new Polygon();
                // The outline runs up the left side from low to high, then back down the right
                // side, which forms one closed mirrored polygon.
                for (int i = 0; i <= steps; i++) {
                    shape.getPoints().addAll(centerX - maxHalfWidth * yValues[i] / densityPeak,
                                             toCanvasY.applyAsDouble(low + (high - low) * i / steps));
                }
                for (int i = steps; i >= 0; i--) {
                    shape.getPoints().addAll(centerX + maxHalfWidth * yValues[i] / densityPeak,
                                             toCanvasY.applyAsDouble(low + (high - low) * i / steps));
                }
                shape.setFill(color.deriveColor(0, 1, 1, 0.28));
                shape.setStroke(color);
                shape.setStrokeWidth(1.2);
                canvas.getChildren().add(shape);
            }

            // Quartiles need sorted data. Sorting a copy leaves the caller's array, and the
            // original order that the point jitter indexes, untouched.
            double[] sorted = values.clone();
            Arrays.sort(sorted);
            double q1 = quantile(sorted, 0.25);
            double median = quantile(sorted, 0.5);
            double q3 = quantile(sorted, 0.75);
            double iqr = q3 - q1;
            // Whiskers reach the most extreme values inside the 1.5·IQR fences. For 1, 2, 3, 4,
            // 100 the quartiles are 2, 3 and 4 and the fences are -1 and 7, so the whiskers end at
            // 1 and 4 and 100 lies beyond them.
            double lowerFence = q1 - 1.5 * iqr;
            double upperFence = q3 + 1.5 * iqr;
            double whiskerLow = sorted[0];
            double whiskerHigh = sorted[sorted.length - 1];
            // Ascending scan: the first value at or above the lower fence; the next loop scans
            // down for the upper one.
            for (double v : sorted) {
                if (v >= lowerFence) {
                    whiskerLow = v;
                    break;
                }
            }
            for (int i = sorted.length - 1; i >= 0; i--) {
                if (sorted[i] <= upperFence) {
                    whiskerHigh = sorted[i];
                    break;
                }
            }
            if (box) {
                double halfBox = Math.min(maxHalfWidth, 22);
                // The rectangle's top sits at q3 because higher values are drawn higher; its
                // height is y(q1) − y(q3), positive since q1 ≤ q3.
                Rectangle boxRect = new Rectangle(centerX - halfBox, toCanvasY.applyAsDouble(q3),
                                                  halfBox * 2, toCanvasY.applyAsDouble(q1) - toCanvasY.applyAsDouble(q3));
                // In BOX_VIOLIN the fill is fully transparent, so the violin shows through the
                // box.
                boxRect.setFill(color.deriveColor(0, 1, 1, violin ? 0.0 : 0.25));
                boxRect.setStroke(color.darker());
                boxRect.setStrokeWidth(1.2);
                canvas.getChildren().add(boxRect);
                canvas.getChildren().add(horizontalLine(centerX - halfBox, centerX + halfBox,
                                                        toCanvasY.applyAsDouble(median), color.darker(), 2));
                canvas.getChildren().add(verticalLine(centerX, toCanvasY.applyAsDouble(q3),
                                                      toCanvasY.applyAsDouble(whiskerHigh), color.darker(), 1));
                canvas.getChildren().add(verticalLine(centerX, toCanvasY.applyAsDouble(q1),
                                                      toCanvasY.applyAsDouble(whiskerLow), color.darker(), 1));
                canvas.getChildren().add(horizontalLine(centerX - halfBox / 2, centerX + halfBox / 2,
                                                        toCanvasY.applyAsDouble(whiskerHigh), color.darker(), 1));
                canvas.getChildren().add(horizontalLine(centerX - halfBox / 2, centerX + halfBox / 2,
                                                        toCanvasY.applyAsDouble(whiskerLow), color.darker(), 1));
            } else {
                // A violin alone marks only the median, with a 20 px bar.
                canvas.getChildren().add(horizontalLine(centerX - 10, centerX + 10,
                                                        toCanvasY.applyAsDouble(median), color.darker(), 2));
            }

            if (showMean) {
                double meanValue = mean(values);
                // A 10 px diamond centred on the mean of all values.
                Polygon diamond = new Polygon(centerX, toCanvasY.applyAsDouble(meanValue) - 5,
                                              centerX + 5, toCanvasY.applyAsDouble(meanValue),
                                              centerX, toCanvasY.applyAsDouble(meanValue) + 5,
                                              centerX - 5, toCanvasY.applyAsDouble(meanValue));
                diamond.setFill(Color.WHITE);
                diamond.setStroke(color.darker());
                diamond.setStrokeWidth(1.2);
                canvas.getChildren().add(diamond);
            }

            if (showPoints) {
                // A fixed seed per class makes the jitter deterministic, so points keep their
                // places across redraws; each class starts from a different seed.
                long seed = 12345L + 1000003L * (classIndex + 1);
                for (int i = 0; i < values.length; i++) {
                    double offset;
                    if (violin) {
                        // In violins the spread is scaled by the density at the point relative to
                        // the peak, times 0.85, so points roughly follow the outline. At the peak,
                        // with maxHalfWidth 60, a point can sit up to 51 px from the centre.
                        double heightFraction = densityPeak > 0
                            ? Math.min(1.0, kernelDensity(values, values[i], bandwidth) / densityPeak) : 0.5;
                        offset = (hashToUnit(seed + i) - 0.5) * 2 * maxHalfWidth * heightFraction * 0.85;
                    } else {
                        // Without a violin the spread is below 0.45 of maxHalfWidth on either
                        // side, for example within ±27 px at 60.
                        offset = (hashToUnit(seed + i) - 0.5) * 2 * maxHalfWidth * 0.45;
                    }
                    Circle point = new Circle(centerX + offset, toCanvasY.applyAsDouble(values[i]), 2.2);
                    point.setFill(color.deriveColor(0, 1, 1, 0.55));
                    canvas.getChildren().add(point);
                }
            }
        }

        private Line horizontalLine(double fromX, double toX, double y, Color color, double width) {
            Line line = new Line(fromX, y, toX, y);
            line.setStroke(color);
            line.setStrokeWidth(width);
            return line;
        }

        private Line verticalLine(double x, double fromY, double toY, Color color, double width) {
            Line line = new Line(x, fromY, x, toY);
            line.setStroke(color);
            line.setStrokeWidth(width);
            return line;
        }
    }

    /** Shared y range for all class panels of a column so they are directly comparable. */
    public static double[] computeRange(LinkedHashMap<String, double[]> classSamples, Type type,
                                        boolean showPoints) {
        // Both bounds come from finite values only; NaN and infinities are skipped.
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        double maxBandwidth = 0;
        for (double[] values : classSamples.values()) {
            for (double v : values) {
                if (Double.isFinite(v)) {
                    low = Math.min(low, v);
                    high = Math.max(high, v);
                }
            }
            // maxBandwidth is the widest class bandwidth, taken only from non-empty classes.
            if (values.length > 0) {
                maxBandwidth = Math.max(maxBandwidth, bandwidth(values));
            }
        }
        // When no class holds a finite value the range falls back to [0, 1].
        if (!Double.isFinite(low) || !Double.isFinite(high)) {
            return new double[]{0, 1};
        }
        double lo = low;
        double hi = high;
        boolean density = type == Type.VIOLIN || type == Type.BOX_VIOLIN;
        if (density) {
            double pad = 3 * maxBandwidth;
            lo -= pad;
            hi += pad;
        }
        // The margin is 5% of the padded span, or 0.5 when all finite values are equal. Values
        // 0..10 give [-0.5, 10.5] as BOX, and [-3.8, 13.8] as VIOLIN with maxBandwidth 1.
        double margin = high - low > 1e-12 ? (hi - lo) * 0.05 : 0.5;
        return new double[]{lo - margin, hi + margin};
    }

    private static double[] computeDataRange(LinkedHashMap<String, double[]> classSamples) {
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        for (double[] values : classSamples.values()) {
            for (double v : values) {
                if (Double.isFinite(v)) {
                    low = Math.min(low, v);
                    high = Math.max(high, v);
                }
            }
        }
        if (!Double.isFinite(low) || !Double.isFinite(high)) {
            return new double[]{0, 1};
        }
        // With values 2..12 the margin is 0.5, giving [1.5, 12.5]; equal values get a fixed 0.5 on
        // each side.
        double margin = (high - low) * 0.05;
        if (margin <= 0) {
            margin = 0.5;
        }
        return new double[]{low - margin, high + margin};
    }

    /**
     * Averages every entry, non-finite ones included; an empty array gives 0.
     */
    private static double mean(double[] v) {
        double sum = 0;
        for (double d : v) {
            sum += d;
        }
        return v.length == 0 ? 0 : sum / v.length;
    }

    /**
     * Sample standard deviation, dividing by n − 1; fewer than two values give 0, and 1, 2, 3 give
     * 1.
     */
    private static double stdDev(double[] v) {
        if (v.length < 2) {
            return 0;
        }
        double m = mean(v);
        double sum = 0;
        for (double d : v) {
            sum += (d - m) * (d - m);
        }
        return Math.sqrt(sum / (v.length - 1));
    }

    /**
     * Silverman's rule of thumb, 1.06 · sd · n^(-1/5). For example, sd = 2 and n = 32 give 1.06 ·
     * 2 · 0.5 = 1.06, over the finite values only. A zero sd uses 0.001 instead, so the kernel
     * never divides by zero.
     */
    private static double bandwidth(double[] v) {
        v = Arrays.stream(v).filter(Double::isFinite).toArray();
        double sd = stdDev(v);
        double h = 1.06 * (sd > 0 ? sd : 0.001) * Math.pow(Math.max(1, v.length), -0.2);
        // Results at or below 1e-9 also fall back to 0.001.
        return h > 1e-9 ? h : 0.001;
    }

    /**
     * Gaussian kernel estimate: the mean of normal densities with standard deviation bandwidth,
     * centred on each finite value. One value 0 with bandwidth 1 gives about 0.399 at x = 0, and
     * no finite values give 0.
     */
    private static double kernelDensity(double[] values, double x, double bandwidth) {
        double sum = 0;
        int count = 0;
        double norm = 1.0 / (Math.sqrt(2 * Math.PI) * bandwidth);
        for (double v : values) {
            if (!Double.isFinite(v)) {
                continue;
            }
            count++;
            double z = (x - v) / bandwidth;
            sum += norm * Math.exp(-0.5 * z * z);
        }
        return count == 0 ? 0 : sum / count;
    }

    /**
     * Interpolates linearly between neighbouring ranks at position q·(n−1); for 10, 20, 30, 40 and
     * q 0.25 the position is 0.75, giving 17.5. An empty array gives 0.
     */
    private static double quantile(double[] sorted, double q) {
        int n = sorted.length;
        if (n == 0) {
            return 0;
        }
        if (n == 1) {
            return sorted[0];
        }
        double pos = q * (n - 1);
        int lower = (int) Math.floor(pos);
        int upper = (int) Math.ceil(pos);
        double fraction = pos - lower;
        return sorted[lower] * (1 - fraction) + sorted[upper] * fraction;
    }

    /**
     * Mixes the value with a multiply, an add and an xor-shift, then divides 53 of the bits by
     * 2^53. The result lies in [0, 1), and the same input always gives the same output.
     */
    private static double hashToUnit(long value) {
        long x = value * 2862933555777941757L + 3037000493L;
        long bits = (x ^ (x >>> 33)) >>> 11;
        return (bits & ((1L << 53) - 1)) / (double) (1L << 53);
    }
}
