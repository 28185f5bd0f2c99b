/*
 * Draws a scatter of the first two or three columns of a value matrix into a PlotInspectorPane.
 * addFeaturePlots takes axis labels and the title from the plot style, falling back to feature
 * names, "Dim 2" or the given title. It picks 3D only when asked and when at least three columns
 * exist, and otherwise builds a 2D chart that it registers with the inspector. Both paths plot the
 * rows listed in the plot model's sample indices, or every row when that list is null or empty, so
 * values must contain every such index.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.ui.plot.PlotModel;
import de.daltatec.chemlab.ui.plot.PlotPane;
import de.daltatec.chemlab.ui.plot.PlotStyler;
import de.daltatec.chemlab.ui.plot.Scatter3D;
import de.daltatec.chemlab.ui.plot.ScatterPlotFactory;

import javafx.scene.Node;

/** Shared feature-sample plot construction for explore result views. */
public final class FeaturePlots {

    /**
     * Populate a plot inspector with the feature-sample scatter.
     *
     * @param inspector the inspector pane to fill
     * @param plotModel the shared plot model (supplies the style)
     * @param styleKey  the plot style key
     * @param values    the feature-sample data; the first two (or three) columns are plotted
     * @param featureNames    names for the axis dimensions
     * @param sampleNames     per-sample labels; may be {@code null}
     * @param fallbackTitle   the default plot title
     * @param preferThreeDims whether a third dimension should be plotted in 3D
     */
    public static void addFeaturePlots(PlotInspectorPane inspector, PlotModel plotModel,
            String styleKey, double[][] values, String[] featureNames, String[] sampleNames,
            String fallbackTitle, boolean preferThreeDims) {
        // featureNames[0] is read unconditionally, so it needs at least one entry even when values
        // is empty.
        var style = plotModel.getStyle();
        var dimension = values.length == 0 ? 0 : values[0].length;
        var xLabel = PlotStyler.getXLabelOr(style, styleKey, featureNames[0]);
        var yLabel = PlotStyler.getYLabelOr(style, styleKey, featureNames.length > 1 ? featureNames[1] : "Dim 2");
        // Unlike the 2D path, the 3D node is set without a title and without registerPlot.
        if (preferThreeDims && dimension >= 3) {
            inspector.setPlots(create3dPlot(plotModel, values, sampleNames, xLabel, yLabel, PlotStyler.getZLabelOr(style, styleKey, featureNames[2])));
            return;
        }
        var title = PlotStyler.getTitleOr(style, styleKey, fallbackTitle);
        var plot = create2dPlot(plotModel, values, sampleNames, title, xLabel, yLabel);
        inspector.setPlots(inspector.registerPlot(plot));
    }

    private static Node create3dPlot(PlotModel plotModel, double[][] values, String[] sampleNames,
            String xLabel, String yLabel, String zLabel) {
        // Copies columns 0 to 2 of each chosen row into parallel arrays. Labels stay null when no
        // sample names are given.
        var sampleIndices = resolveIndices(plotModel, values);
        var xValues = new double[sampleIndices.length];
        var yValues = new double[sampleIndices.length];
        var zValues = new double[sampleIndices.length];
        var sampleLabels = new String[sampleIndices.length];
        for (int i = 0; i < sampleIndices.length; i++) {
            xValues[i] = values[sampleIndices[i]][0];
            yValues[i] = values[sampleIndices[i]][1];
            zValues[i] = values[sampleIndices[i]][2];
            sampleLabels[i] = sampleNames != null ? sampleNames[sampleIndices[i]] : null;
        }
        return Scatter3D.build(plotModel, xValues, yValues, zValues, sampleIndices, sampleLabels, xLabel, yLabel, zLabel);
    }

    private static PlotPane create2dPlot(PlotModel plotModel, double[][] values, String[] sampleNames, String title,
            String xLabel, String yLabel) {
        // Rows with a single column are plotted at y = 0. rowIds keeps the dataset row of each
        // point so that the label callback can map point i back to its sample.
        var sampleIndices = resolveIndices(plotModel, values);
        var dataset = plotModel.getDataset();
        var plotData = new ScatterPlotFactory.PlotData();
        plotData.xValues = new double[sampleIndices.length];
        plotData.yValues = new double[sampleIndices.length];
        plotData.rowIds = sampleIndices.clone();
        plotData.groups = new String[sampleIndices.length];
        for (int i = 0; i < sampleIndices.length; i++) {
            plotData.xValues[i] = values[sampleIndices[i]][0];
            plotData.yValues[i] = values[sampleIndices[i]].length > 1 ? values[sampleIndices[i]][1] : 0;
            plotData.groups[i] = sampleNames != null ? sampleNames[sampleIndices[i]] : null;
        }
        return ScatterPlotFactory.createScatterChart(plotModel, title, xLabel, yLabel, plotData,
                i -> labelFor(dataset, sampleIndices[i], plotData.groups[i]));
    }

    private static int[] resolveIndices(PlotModel plotModel, double[][] values) {
        // A null or empty selection means every row of values is plotted.
        var sampleIndices = plotModel.getSampleIndices();
        return sampleIndices != null && sampleIndices.length > 0 ? sampleIndices : rangeOf(values.length);
    }

    private static String labelFor(Dataset dataset, int sampleIndex, String groupName) {
        // Uses the dataset's name when the index is in range, otherwise falls back to text such as
        // "Sample 7". A group name is appended on a second line, as in "S1\nA".
        var sampleName = dataset != null && sampleIndex < dataset.sampleCount()
                ? dataset.getSampleNames()[sampleIndex] : "Sample " + sampleIndex;
        return groupName != null ? sampleName + "\n" + groupName : sampleName;
    }

    private static int[] rangeOf(int count) {
        // Produces 0 to count-1, for example {0, 1, 2} for a count of 3.
        var indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = i;
        }
        return indices;
    }
}
