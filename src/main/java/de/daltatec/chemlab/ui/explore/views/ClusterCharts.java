/*
 * Builds two JavaFX bar charts for clustering results: how many samples each cluster holds, read
 * from a ClusterLabels, and the mean silhouette width per cluster, read from parallel silhouette
 * and label arrays. Each public method tallies per-cluster values in one pass over the labels and
 * fills a single series with one bar per cluster. It colours each bar by cluster index, applies
 * the model's style, and passes the chart to wrapInPanel, which puts an export bar above it.
 * Titles and axis labels come from PlotStyler under a per-chart key ("cluster-sizes" or
 * "silhouette"), with a fallback text. Nothing is kept between calls; every call builds new nodes.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.ui.plot.ColorPalettes;
import de.daltatec.chemlab.ui.plot.FigureExport;
import de.daltatec.chemlab.ui.plot.PlotModel;
import de.daltatec.chemlab.ui.plot.PlotStyler;

import app.pca.ClusterLabels;

import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Chart helpers for the Clustering view: the size of every cluster and
 * the mean silhouette width per cluster.
 */
public final class ClusterCharts {

    // ── Size of the clusters ─────────────────────────────────────────────────

    /**
     * How many samples each cluster holds, plus a bar for samples with a
     * negative label.
     */
    public static Node clusterSizes(PlotModel model, ClusterLabels labels) {
        int clusters = labels.getClusterCount();
        int[] sizes = new int[clusters];
        int unassigned = 0;
        // Labels at or above the cluster count are dropped and are not counted as noise either;
        // with 3 clusters, the labels {0, 2, -1, 3, 0} give sizes {2, 0, 1} and unassigned 1.
        for (int cluster : labels.getLabels()) {
            if (cluster < 0) unassigned++;
            else if (cluster < clusters) sizes[cluster]++;
        }

        CategoryAxis x = new CategoryAxis();
        NumberAxis y = new NumberAxis();
        x.setLabel(PlotStyler.getXLabelOr(model.getStyle(), "cluster-sizes",
            "Cluster"));
        y.setLabel(PlotStyler.getYLabelOr(model.getStyle(), "cluster-sizes",
            "Samples"));
        BarChart<String, Number> chart = new BarChart<>(x, y);
        chart.setTitle(PlotStyler.getTitleOr(model.getStyle(), "cluster-sizes",
            "Cluster sizes"));
        // There is only one series and each bar carries its own colour, so a legend would show
        // just one entry.
        chart.setLegendVisible(false);
        chart.setAnimated(false);

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        // The colour is chosen by index, as in silhouettes, so cluster i has the same palette
        // colour in both charts.
        for (int i = 0; i < clusters; i++) {
            XYChart.Data<String, Number> bar = new XYChart.Data<>(
                labels.labelName(i), sizes[i]);
            styleBar(bar, ColorPalettes.colorAt(i));
            series.getData().add(bar);
        }
        // The noise bar is added only when at least one label is negative, always last, in a fixed
        // grey outside the palette.
        if (unassigned > 0) {
            // Samples with a negative label are shown as noise
            XYChart.Data<String, Number> bar = new XYChart.Data<>(
                "Noise", unassigned);
            styleBar(bar, Color.web("#9CA3AF"));
            series.getData().add(bar);
        }
        chart.getData().add(series);
        PlotStyler.applyStyle(chart, model.getStyle());
        return wrapInPanel(chart);
    }

    // ── Silhouette per cluster ───────────────────────────────────────────────

    /**
     * The mean silhouette width of every cluster; samples whose label lies
     * outside 0 to clusters - 1 are skipped.
     */
    public static Node silhouettes(PlotModel model, double[] silhouette,
                                   int[] labels, int clusters) {
        // The silhouette array must have at least labels.length entries, because it is indexed by
        // the same i; a shorter array throws ArrayIndexOutOfBoundsException.
        double[] sums = new double[clusters];
        int[] sizes = new int[clusters];
        for (int i = 0; i < labels.length; i++) {
            int cluster = labels[i];
            if (cluster >= 0 && cluster < clusters) {
                sums[cluster] += silhouette[i];
                sizes[cluster]++;
            }
        }

        CategoryAxis x = new CategoryAxis();
        // Fixed bounds of -1 to 1 with ticks every 0.25 turn auto-ranging off, so every chart uses
        // the full silhouette range and negative means drop below the zero line.
        NumberAxis y = new NumberAxis(-1, 1, 0.25);
        x.setLabel(PlotStyler.getXLabelOr(model.getStyle(), "silhouette",
            "Cluster"));
        y.setLabel(PlotStyler.getYLabelOr(model.getStyle(), "silhouette",
            "Mean silhouette"));
        BarChart<String, Number> chart = new BarChart<>(x, y);
        chart.setTitle(PlotStyler.getTitleOr(model.getStyle(), "silhouette",
            "Silhouette by cluster"));
        chart.setLegendVisible(false);
        chart.setAnimated(false);

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        for (int cluster = 0; cluster < clusters; cluster++) {
            // An empty cluster gets 0 instead of 0/0 = NaN; sums {1.2, 0} with sizes {3, 0} give
            // means {0.4, 0}, so an empty cluster looks the same as a mean of zero.
            double mean = sizes[cluster] > 0 ? sums[cluster] / sizes[cluster] : 0;
            XYChart.Data<String, Number> bar = new XYChart.Data<>(
                "Cluster " + (cluster + 1), mean);
            styleBar(bar, ColorPalettes.colorAt(cluster));
            series.getData().add(bar);
        }
        chart.getData().add(series);
        PlotStyler.applyStyle(chart, model.getStyle());
        return wrapInPanel(chart);
    }

    // ── Infrastructure ───────────────────────────────────────────────────────

    private static Node wrapInPanel(BarChart<String, Number> chart) {
        // The title is read here and passed on as a string, so both callers set it before
        // wrapping; a title changed later does not reach the export bar.
        chart.setMinHeight(340);
        VBox panel = new VBox(6,
            FigureExport.createExportBar(chart, chart.getTitle(),
                () -> FigureExport.toDataTable(chart)),
            chart);
        // Priority.ALWAYS gives the chart any extra height of the VBox, while the export bar keeps
        // its preferred height.
        VBox.setVgrow(chart, Priority.ALWAYS);
        return panel;
    }

    /**
     * The data is added to the series before the series is added to a chart, so getNode() is
     * normally still null here; the listener sets the fill when the chart creates the bar node,
     * and again on any node that replaces it.
     */
    private static void styleBar(XYChart.Data<String, Number> data, Color color) {
        String css = "-fx-bar-fill: " + ColorPalettes.toHexString(color) + ";";
        if (data.getNode() != null) data.getNode().setStyle(css);
        data.nodeProperty().addListener((obs, oldNode, newNode) -> {
            if (newNode != null) newNode.setStyle(css);
        });
    }
}
