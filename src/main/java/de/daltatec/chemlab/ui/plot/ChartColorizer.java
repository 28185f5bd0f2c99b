package de.daltatec.chemlab.ui.plot;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;

/**
 * Styles JavaFX {@link XYChart} series with function-supplied CSS colors and keeps their legend
 * markers synchronized after JavaFX materializes the chart nodes asynchronously.
 */
public final class ChartColorizer {
    /**
     * Using the class name as the key avoids clashes with other entries in the node property maps.
     * The same key also marks a legend as already observed.
     */
    private static final String COLOR_FUNCTION_KEY = ChartColorizer.class.getName();
    public static final Color DEFAULT_COLOR = Color.web("#94A3B8");

    private ChartColorizer() {
    }

    /**
     * Colors all series and registers the color function for later {@link #refreshLegend} calls.
     */
    public static void colorSeries(XYChart<?, ?> chart, Function<XYChart.Series<?, ?>, Color> colorFunction) {
        colorSeries(chart, colorFunction, 0.0);
    }

    /**
     * Stores the color function on the chart, colors each series line, symbols and the
     * corresponding legend marker, and reacts to lazy node creation.
     */
    public static void colorSeries(XYChart<?, ?> chart, Function<XYChart.Series<?, ?>, Color> colorFunction, double fillOpacity) {
        // Stored so refreshLegend can recolor the markers later without being given the function
        // again. A second call replaces the stored function.
        // A fresh wrapper per call lets listeners from earlier calls detect that they are stale.
        Function<XYChart.Series<?, ?>, Color> current = colorFunction::apply;
        chart.getProperties().put(COLOR_FUNCTION_KEY, current);

        for (XYChart.Series<?, ?> series : chart.getData()) {
            Color color = colorFunction.apply(series);
            // A null color leaves the series with its default CSS colors.
            if (color == null) {
                continue;
            }

            styleSeriesNode(chart, series.getNode(), color, fillOpacity);
            // JavaFX may create or replace series and data nodes after this call, so each new node
            // is given the same color.
            series.nodeProperty().addListener(
                restyleWhileCurrent(chart, current, node -> styleSeriesNode(chart, node, color, fillOpacity)));

            for (XYChart.Data<?, ?> data : series.getData()) {
                styleDataNode(chart, data.getNode(), color);
                data.nodeProperty().addListener(
                    restyleWhileCurrent(chart, current, node -> styleDataNode(chart, node, color)));
            }
        }

        // The marker on the legend prevents a second children listener from being registered when
        // colorSeries runs again on the same chart.
        if (chart.lookup(".chart-legend") instanceof Parent legend
            && !legend.getProperties().containsKey(COLOR_FUNCTION_KEY)) {
            legend.getProperties().put(COLOR_FUNCTION_KEY, Boolean.TRUE);
            // Legend items are rebuilt when series change, which would lose the marker styles set
            // in refreshLegend.
            legend.getChildrenUnmodifiable().addListener((ListChangeListener<Object>) change ->
                refreshLegend(chart));
        }

        refreshLegend(chart);
    }

    /**
     * Restyles each new node while {@code current} is still the chart's colour function; once a
     * later call has replaced it, the listener removes itself on its next change.
     */
    private static ChangeListener<Node> restyleWhileCurrent(XYChart<?, ?> chart, Object current,
                                                            Consumer<Node> restyle) {
        return new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends Node> observable, Node oldNode, Node newNode) {
                if (chart.getProperties().get(COLOR_FUNCTION_KEY) != current) {
                    observable.removeListener(this);
                } else {
                    restyle.accept(newNode);
                }
            }
        };
    }

    private static void styleSeriesNode(XYChart<?, ?> chart, Node node, Color color, double fillOpacity) {
        if (node == null) {
            return;
        }
        String lineCss = ColorPalettes.toHexString(color);
        // An area series node is a group: child 0 is the filled area, child 1 the outline. The
        // area fill always uses 0.2 alpha, whatever fillOpacity is.
        if (chart instanceof AreaChart && node instanceof Group group) {
            List<Node> children = group.getChildren();
            if (children.size() > 0) {
                children.get(0).setStyle("-fx-fill: " + ColorPalettes.toRgbaString(color, 0.2) + ";");
            }
            if (children.size() > 1) {
                children.get(1).setStyle("-fx-stroke: " + lineCss + ";");
            }
            return;
        }

        // A fillOpacity of zero or less leaves the fill untouched, so only the stroke is colored.
        node.setStyle("-fx-stroke: " + lineCss + ";"
            + (fillOpacity > 0.0 ? " -fx-fill: " + ColorPalettes.toRgbaString(color, fillOpacity) + ";" : ""));
    }

    private static void styleDataNode(XYChart<?, ?> chart, Node node, Color color) {
        if (node == null) {
            return;
        }
        String fillCss = ColorPalettes.toHexString(color);
        // Bars take -fx-bar-fill, while the symbols of other chart types take a background color.
        if (chart instanceof BarChart) {
            node.setStyle("-fx-bar-fill: " + fillCss + ";");
        } else {
            node.setStyle("-fx-background-color: " + fillCss + ";");
        }
    }

    /**
     * Re-applies the stored color function to the legend markers.
     */
    private static void refreshLegend(XYChart<?, ?> chart) {
        Object attachedMapper = chart.getProperties().get(COLOR_FUNCTION_KEY);
        Node legendNode = chart.lookup(".chart-legend");
        if (!(attachedMapper instanceof Function<?, ?>) || !(legendNode instanceof Parent legend)) {
            return;
        }
        Function<XYChart.Series<?, ?>, Color> function =
            (Function<XYChart.Series<?, ?>, Color>) attachedMapper;

        List<? extends XYChart.Series<?, ?>> series = chart.getData();
        List<Node> items = legend.getChildrenUnmodifiable();
        // Legend items are matched to series by position. Anything past the shorter of the two
        // lists is skipped.
        for (int i = 0; i < items.size() && i < series.size(); i++) {
            if (items.get(i) instanceof Label item && item.getGraphic() != null) {
                Color color = function.apply(series.get(i));
                if (color != null) {
                    String fillCss = ColorPalettes.toHexString(color);
                    // Both properties are set so the marker matches whether the chart draws bars
                    // or symbols.
                    item.getGraphic().setStyle("-fx-background-color: " + fillCss + "; -fx-bar-fill: " + fillCss + ";");
                }
            }
        }
    }
}
