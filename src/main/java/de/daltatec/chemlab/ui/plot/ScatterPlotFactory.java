/*
 * Builds a scatter chart from PlotData and a PlotModel, giving each point its own marker node.
 * Each point's colour comes from one of four sources: a class palette ordered by the dataset's
 * labels and overridden by explicit groupColors; a gradient over numeric group values when there
 * are more than 24 classes and every group parses as a number; continuous colour values; or the
 * static fill. Each marker stores its data row and base stroke in node properties. A selection
 * listener on the model restyles all markers on every change and is removed by the PlotPane's
 * reset task, while clicks on a marker extend the model selection. The pane also gets a side
 * legend for class colouring and a supplier that exports the plotted values as a Table.
 */
package de.daltatec.chemlab.ui.plot;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.util.Duration;

/**
 * Factory für eine JavaFX-{@link ScatterChart} mit voller Styling-Unterstützung.
 *
 * <p>Pro Datenpunkt wird ein visuell adaptierter Node gesetzt:
 * <ul>
 *   <li>Ohne Gruppen- oder Wertefärbung: statische Farbe aus {@link PlotStyle}</li>
 *   <li>Mit {@code ColorMode.BY_CLASS}: Farbe je Gruppe des Datenpunkts</li>
 *   <li>Mit {@code ColorMode.BY_CONTINUOUS}: Farbe wird aus einer Sequential-Palette interpoliert</li>
 *   <li>Optional: Beschriftung neben jedem Marker</li>
 * </ul>
 *
 * <p>Selektierte Punkte werden nach {@link PlotModel#isSelected(int)} highlightet
 * (Auswahl-Synchronisation über Klick auf den Marker).
 */
public final class ScatterPlotFactory {

    /** Variante ohne Marker-Click-Callback. */
    public static PlotPane createScatterChart(PlotModel model,
                                              String chartTitle,
                                              String xLabel,
                                              String yLabel,
                                              PlotData data,
                                              IntFunction<String> labelProvider) {
        // Passing a null handler means clicks only update the model selection.
        return createSelectableScatterChart(model, chartTitle, xLabel, yLabel, data, labelProvider, null);
    }

    public static PlotPane createSelectableScatterChart(PlotModel model,
                                                        String chartTitle,
                                                        String xLabel,
                                                        String yLabel,
                                                        PlotData data,
                                                        IntFunction<String> labelProvider,
                                                        IntConsumer pointSelectionHandler) {
        PlotStyle style = model.getStyle();

        NumberAxis xAxis = new NumberAxis();
        NumberAxis yAxis = new NumberAxis();
        xAxis.setLabel(xLabel);
        yAxis.setLabel(yLabel);
        // The axes fit the data range instead of always including 0.
        xAxis.setForceZeroInRange(false);
        yAxis.setForceZeroInRange(false);

        ScatterChart<Number, Number> chart = new ScatterChart<>(xAxis, yAxis);
        chart.setTitle(chartTitle);
        chart.setAnimated(false);
        // Diskrete, nicht-interaktive Kategorienlegende ausblenden – stattdessen direkt
        // am Plot angebrachtes Klassen-Label (PlotPane.setSideNode).
        chart.setLegendVisible(false);

        // Class colouring needs both the BY_CLASS mode and a groups array; otherwise every point
        // goes into one series named "Samples".
        boolean byClass = style.getColorMode() == PlotStyle.ColorMode.BY_CLASS
                && data.groups != null;
        // Only finite colour values set the range; if none are finite the bounds stay infinite,
        // cMax > cMin is false, and resolveColor uses t = 0.5 for every point.
        double cMin = Double.POSITIVE_INFINITY;
        double cMax = Double.NEGATIVE_INFINITY;
        if (data.colorValues != null) {
            for (double c : data.colorValues) {
                if (!Double.isFinite(c)) {
                    continue;
                }
                cMin = Math.min(cMin, c);
                cMax = Math.max(cMax, c);
            }
        }

        // Klassen-Farben bestimmen.
        Map<String, Color> classColors = new LinkedHashMap<>();
        if (byClass) {
            de.daltatec.chemlab.core.Dataset dataset = model.getDataset();
            java.util.List<String> distinct = dataset == null
                    ? null
                    : dataset.distinctLabels();
            // Maps each dataset label to its first position, so a class keeps the same palette
            // colour whatever order the points arrive in; putIfAbsent keeps the first index when
            // labels repeat.
            Map<String, Integer> classIndex = new HashMap<>();
            if (distinct != null) {
                for (int i = 0; i < distinct.size(); i++) {
                    classIndex.putIfAbsent(distinct.get(i), i);
                }
            }
            for (String g : data.groups) {
                // A null group becomes the key "null".
                String key = String.valueOf(g);
                if (!classColors.containsKey(key)) {
                    Integer idx = classIndex.get(key);
                    // A group missing from the dataset labels takes the current number of classes
                    // as its index; e.g. after classes A and B, an unknown third group gets
                    // palette index 2.
                    int paletteIndex = idx != null ? idx : classColors.size();
                    classColors.put(key, ColorPalettes.colorAt(paletteIndex));
                }
            }
            // Explizite Gruppenfarben gehen vor die kanonischen Klassen-Farben der Palette.
            if (data.groupColors != null && !data.groupColors.isEmpty()) {
                // Rebuilt so that overrides come first in groupColors order and the remaining
                // classes follow; only groups already present with non-null colours are accepted,
                // so groupColors cannot add classes. The resulting order is also the legend order.
                Map<String, Color> overridden = new LinkedHashMap<>();
                for (Map.Entry<String, Color> e : data.groupColors.entrySet()) {
                    if (classColors.containsKey(e.getKey()) && e.getValue() != null) {
                        overridden.put(e.getKey(), e.getValue());
                    }
                }
                for (Map.Entry<String, Color> e : classColors.entrySet()) {
                    overridden.putIfAbsent(e.getKey(), e.getValue());
                }
                classColors.clear();
                classColors.putAll(overridden);
            }
        }
        // With more than 24 classes all points share one series and no legend is shown; markers
        // get a numeric gradient if every group parses, and the static fill otherwise.
        boolean collapseClasses = byClass && classColors.size() > 24;
        double[] numericGroups = collapseClasses ? parseDoubles(data.groups) : null;

        double gMin = Double.POSITIVE_INFINITY;
        double gMax = Double.NEGATIVE_INFINITY;
        if (numericGroups != null) {
            for (double g : numericGroups) {
                gMin = Math.min(gMin, g);
                gMax = Math.max(gMax, g);
            }
        }

        // Sammel-Serien nach Gruppe.
        Map<String, XYChart.Series<Number, Number>> seriesByGroup = new LinkedHashMap<>();
        Map<Integer, Node> markerByRow = new HashMap<>();
        // The group count in the name is the number of distinct classes, e.g. "Samples (30
        // groups)".
        String collapseSeriesName = "Samples (" + classColors.size() + " groups)";
        for (int i = 0; i < data.xValues.length; i++) {
            String groupName = !byClass
                    ? "Samples"
                    : (collapseClasses ? collapseSeriesName : String.valueOf(data.groups[i]));
            XYChart.Series<Number, Number> series = seriesByGroup
                    .computeIfAbsent(groupName, n -> {
                        XYChart.Series<Number, Number> s = new XYChart.Series<>();
                        s.setName(n);
                        return s;
                    });
            XYChart.Data<Number, Number> point =
                    new XYChart.Data<>(data.xValues[i], data.yValues[i]);

            MarkerStyle markerStyle;
            if (byClass && !collapseClasses) {
                markerStyle = markerStyleFor(style, groupName,
                        classColors.get(groupName));
            } else if (numericGroups != null) {
                // Group values normalised to 0..1; e.g. values ranging from 2 to 10 put a point at
                // 4 on t = 0.25, and when all values are equal t is 0.5.
                double t = gMax > gMin ? (numericGroups[i] - gMin) / (gMax - gMin) : 0.5;
                Color fill = ColorPalettes.sequentialColor(style.getPalette(), t);
                markerStyle = new MarkerStyle(fill,
                        style.getShape(),
                        style.getSize(),
                        style.getStrokeColor(),
                        style.getStrokeWidth(),
                        style.getOpacity());
            } else if (collapseClasses) {
                markerStyle = new MarkerStyle(style.getFillColor(),
                        style.getShape(),
                        style.getSize(),
                        style.getStrokeColor(),
                        style.getStrokeWidth(),
                        style.getOpacity());
            } else {
                // This branch is reached only when class colouring is off, so false is passed and
                // the colour comes from continuous values or the static fill.
                Color fill = resolveColor(style, false, classColors,
                        data, i, cMin, cMax);
                markerStyle = new MarkerStyle(fill,
                        style.getShape(),
                        style.getSize(),
                        style.getStrokeColor(),
                        style.getStrokeWidth(),
                        style.getOpacity());
            }

            // Without rowIds the plot index is used as the dataset row for selection, highlighting
            // and labels.
            int row = data.rowIds != null ? data.rowIds[i] : i;
            String label = style.isShowPointLabels() ? resolveLabel(model, data, i, row) : null;
            // The labelProvider argument supplies tooltip text, while the visible point label
            // comes from data.labelProvider or the dataset's sample names.
            Node marker = createMarkerNode(model, style, markerStyle, row, labelProvider == null ? null : labelProvider.apply(i), label, i, pointSelectionHandler);
            point.setNode(marker);
            markerByRow.put(row, marker);
            series.getData().add(point);
        }

        chart.getData().addAll(seriesByGroup.values());
        // Styling runs after the series are added so that it covers them.
        PlotStyler.applyStyle(chart, model.getStyle());

        PlotPane result = new PlotPane(chart);
        // Klassen-Label am Plot anbringen, Label-Text passend zum Farbschema.
        if (style.isShowLegend() && byClass && !collapseClasses && !classColors.isEmpty()) {
            result.setSideNode(buildLegend(classColors, style), style.getLegendSide());
        }
        result.setDataSupplier(() -> toDataTable(model, chartTitle, xLabel, yLabel, data));
        // Every selection change restyles all markers of this chart, and running it once right
        // away shows an existing selection.
        Runnable selectionHandler = () -> markerByRow.forEach((row, node) -> applyHighlight(node, model, style));
        model.addSelectionListener(selectionHandler);
        // The listener stays registered only until the pane's reset tasks run.
        result.addResetTask(() -> model.removeSelectionListener(selectionHandler));
        selectionHandler.run();
        return result;
    }

    /**
     * All-or-nothing: {"1", " 2.5 "} gives {1.0, 2.5}, but any null, non-numeric or infinite value
     * makes the whole result null.
     */
    static double[] parseDoubles(String[] values) {
        double[] out = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            if (value == null) {
                return null;
            }
            try {
                out[i] = Double.parseDouble(value.trim());
            } catch (NumberFormatException ex) {
                return null;
            }
            if (!Double.isFinite(out[i])) {
                return null;
            }
        }
        return out;
    }

    /** Baut das Klassen-Label als HBox/VBox aus farbigen Mini-Markern + Text. */
    private static Node buildLegend(Map<String, Color> classColors, PlotStyle style) {
        // Left or right placement stacks entries vertically; top or bottom lays them out in a row.
        boolean vertical = style.getLegendSide() == Side.LEFT
                || style.getLegendSide() == Side.RIGHT;
        javafx.scene.layout.Pane box = vertical
                ? new javafx.scene.layout.VBox(6)
                : new javafx.scene.layout.HBox(14);
        box.setStyle("-fx-padding: 6 10 6 10;");
        for (var e : classColors.entrySet()) {
            MarkerStyle ms = markerStyleFor(style, e.getKey(), e.getValue());
            // Legend dots are at least 9 pixels so that small markers stay readable.
            Shape dot = createMarkerShape(ms.shape(), Math.max(9, ms.size()));
            // The style opacity scales the fill's alpha, as it does for the plotted markers.
            dot.setFill(ms.fill().deriveColor(0, 1.0, 1.0, ms.opacity()));
            dot.setStroke(ms.stroke());
            dot.setStrokeWidth(ms.strokeWidth());
            Label name = new Label(e.getKey());
            name.setStyle("-fx-font-size: " + style.getLegendFontSize() + "px; -fx-text-fill: "
                    + ColorPalettes.toHexString(style.getTextColor()) + ";");
            javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(6);
            row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            javafx.scene.layout.StackPane dotBox = new javafx.scene.layout.StackPane(dot);
            dotBox.setMinWidth(18);
            row.getChildren().addAll(dotBox, name);
            box.getChildren().add(row);
        }
        return box;
    }

    private static Color resolveColor(PlotStyle style,
                                      boolean byClass,
                                      Map<String, Color> classColors,
                                      PlotData data,
                                      int i,
                                      double cMin,
                                      double cMax) {
        if (style.getColorMode() == PlotStyle.ColorMode.BY_CONTINUOUS && data.colorValues != null) {
            // For example, colour values from 0 to 50 put a point with value 10 at t = 0.2 on the
            // sequential palette.
            double t = cMax > cMin ? (data.colorValues[i] - cMin) / (cMax - cMin) : 0.5;
            return ColorPalettes.sequentialColor(style.getPalette(), t);
        }
        if (byClass) {
            String g = String.valueOf(data.groups[i]);
            return classColors.getOrDefault(g, style.getFillColor());
        }
        return style.getFillColor();
    }

    private static MarkerStyle markerStyleFor(PlotStyle style, String label, Color fallback) {
        // A per-series style that matches the label wins entirely over the palette colour;
        // otherwise the global style is used with the palette colour as the fill.
        PlotStyle.SeriesStyle series = label == null ? null : style.findStyle(label);
        if (series != null) {
            return new MarkerStyle(series.fillColor, series.shape, series.size,
                    series.strokeColor, series.strokeWidth, series.opacity);
        }
        Color fill = fallback != null ? fallback : style.getFillColor();
        return new MarkerStyle(fill, style.getShape(), style.getSize(),
                style.getStrokeColor(), style.getStrokeWidth(), style.getOpacity());
    }

    /** Exportiert die konkret dargestellten Punktwerte. */
    static de.daltatec.chemlab.export.Table toDataTable(PlotModel model, String title, String xLabel,
                                                     String yLabel, PlotData data) {
        boolean hasGroups = data.groups != null;
        boolean hasValues = data.colorValues != null;
        // The columns are Point, optionally Group, x, y and optionally Value, with blank axis or
        // value labels replaced by defaults.
        java.util.List<String> columns = new java.util.ArrayList<>(java.util.List.of("Point"));
        if (hasGroups) columns.add("Group");
        columns.add(xLabel == null || xLabel.isBlank() ? "x" : xLabel);
        columns.add(yLabel == null || yLabel.isBlank() ? "y" : yLabel);
        if (hasValues) {
            columns.add(data.valueLabel == null || data.valueLabel.isBlank() ? "Value" : data.valueLabel);
        }
        de.daltatec.chemlab.export.Table table = new de.daltatec.chemlab.export.Table(
                title == null || title.isBlank() ? "Plot data" : title, columns.toArray(String[]::new));
        for (int i = 0; i < data.xValues.length; i++) {
            String label = resolveLabel(model, data, i, data.rowIds != null ? data.rowIds[i] : i);
            java.util.List<Object> row = new java.util.ArrayList<>();
            // Points without a label are named from 1, e.g. "Point 3" for index 2.
            row.add(label != null ? label : "Point " + (i + 1));
            // Group or value arrays shorter than xValues give an empty cell or NaN instead of
            // failing.
            if (hasGroups) row.add(i < data.groups.length && data.groups[i] != null ? data.groups[i] : "");
            row.add(data.xValues[i]);
            row.add(data.yValues[i]);
            if (hasValues) row.add(i < data.colorValues.length ? data.colorValues[i] : Double.NaN);
            table.addRow(row.toArray());
        }
        return table;
    }

    private static String resolveLabel(PlotModel model, PlotData data,
                                       int i, int row) {
        // data.labelProvider is indexed by plot position, while the dataset names are indexed by
        // row.
        if (data.labelProvider != null) {
            return data.labelProvider.apply(i);
        }
        de.daltatec.chemlab.core.Dataset dataset = model.getDataset();
        // Rows outside the dataset, or a missing dataset, give no label.
        return dataset != null && row >= 0
                && row < dataset.sampleCount()
                ? dataset.getSampleNames()[row] : null;
    }

    private static Node createMarkerNode(PlotModel model, PlotStyle style, MarkerStyle marker, int row,
                                         String customTooltip, String customLabel,
                                         int index, IntConsumer pointSelectionHandler) {
        Shape shape = createMarkerShape(marker.shape(), marker.size());
        shape.setFill(marker.fill().deriveColor(0, 1.0, 1.0, marker.opacity()));
        shape.setStroke(marker.stroke());
        shape.setStrokeWidth(marker.strokeWidth());
        // The original stroke and width are kept on the shape so applyHighlight can restore them
        // after deselection.
        shape.getProperties().put("baseStroke", marker.stroke());
        shape.getProperties().put("baseWidth", marker.strokeWidth());
        Node node = shape;
        if (customLabel != null) {
            Label label = new Label(customLabel);
            label.setStyle("-fx-font-size: 9px; -fx-text-fill: "
                    + ColorPalettes.toHexString(style.getTextColor()) + ";");
            // The label sits to the right of the marker, offset by the marker size plus 2 pixels.
            label.setTranslateX(style.getSize() + 2);
            node = markerWithLabel(shape, label);
        }
        String tooltipText = customTooltip;
        if (tooltipText != null) {
            Tooltip tip = new Tooltip(tooltipText);
            tip.setShowDelay(Duration.millis(120));
            tip.setHideDelay(Duration.millis(80));
            Tooltip.install(node, tip);
        }
        node.setOnMouseClicked(event -> {
            // Passes true when Ctrl or Shift is held. The external handler then receives the plot
            // index, not the dataset row.
            model.extendSelection(row, event.isControlDown() || event.isShiftDown());
            if (pointSelectionHandler != null) {
                pointSelectionHandler.accept(index);
            }
        });
        node.setCursor(Cursor.HAND);
        // The returned node may be a Group wrapping shape and label, so these properties let
        // applyHighlight find the shape and the row either way.
        node.getProperties().put("markerShape", shape);
        node.getProperties().put("dataRow", row);
        return node;
    }

    private static void applyHighlight(Node node, PlotModel model, PlotStyle style) {
        // Nodes not built by createMarkerNode carry no shape and are skipped.
        if (!(node.getProperties().get("markerShape") instanceof Shape shape)) {
            return;
        }
        boolean selected = node.getProperties().get("dataRow") instanceof Integer row
                && model.isSelected(row);
        if (selected) {
            // The highlight is at least 2 pixels wide: a base width of 1.0 gives 2.5, and 0.3
            // gives max(2.0, 1.8) = 2.0.
            double width = shape.getProperties().get("baseWidth") instanceof Double value
                    ? value : style.getStrokeWidth();
            shape.setStroke(Color.web("#F59E0B"));
            shape.setStrokeWidth(Math.max(2.0, width + 1.5));
        } else {
            Object baseStroke = shape.getProperties().get("baseStroke");
            Object baseWidth = shape.getProperties().get("baseWidth");
            shape.setStroke(baseStroke instanceof Color color ? color : style.getStrokeColor());
            shape.setStrokeWidth(baseWidth instanceof Double value ? value : style.getStrokeWidth());
        }
    }

    /** Konkreter Marker inklusive skalarer Parameter, der eine Legendendarstellung reproduziert. */
    private record MarkerStyle(Color fill, PlotStyle.MarkerShape shape, double size,
                               Color stroke, double strokeWidth, double opacity) {}

    /**
     * A marker with its label beside it. The chart centres a symbol's preferred size on the data
     * point, so the group reports the marker's size alone and the label does not pull the marker
     * off its point.
     */
    public static Group markerWithLabel(Shape marker, Label label) {
        return new Group(marker, label) {
            @Override
            public double prefWidth(double height) {
                return marker.prefWidth(height);
            }

            @Override
            public double prefHeight(double width) {
                return marker.prefHeight(width);
            }
        };
    }

    public static Shape createMarkerShape(PlotStyle.MarkerShape shape, double size) {
        // Every shape is centred on the origin and spans size pixels, so the chart can centre it
        // on the data point.
        double half = size / 2.0;
        return switch (shape) {
            case SQUARE -> new Rectangle(-half, -half, size, size);
            // The apex points up, because y grows downward in JavaFX.
            case TRIANGLE -> new Polygon(0, -half, half, half, -half, half);
            case DIAMOND -> new Polygon(0, -half, half, 0, 0, half, -half, 0);
            case CROSS -> {
                // Each arm is half as thick as the marker is wide, and never thinner than 2 pixels
                // in total; e.g. size 8 gives half 4 and halfArm 2 for a 12-vertex plus sign.
                double halfArm = Math.max(1.0, size / 4.0);
                yield new Polygon(
                        -half, -halfArm, -halfArm, -halfArm, -halfArm, -half,
                        halfArm, -half, halfArm, -halfArm, half, -halfArm,
                        half, halfArm, halfArm, halfArm, halfArm, half,
                        -halfArm, half, -halfArm, halfArm, -half, halfArm
                );
            }
            // CIRCLE and any shape not listed above are drawn as a circle.
            default -> new Circle(half);
        };
    }

    // ==================== Daten ====================

    public static final class PlotData {
        /**
         * One entry per point; the chart and export loop over xValues, so yValues must be at least
         * as long, and so must groups and colorValues when they are used for colouring.
         */
        public double[] xValues;
        public double[] yValues;
        /**
         * Optional dataset row per point; it is used for selection and sample names.
         */
        public int[] rowIds;
        /** Gruppenbezeichnung je Datenpunkt. */
        public String[] groups;
        /**
         * Optional values for continuous colouring and the export's Value column, titled by
         * valueLabel.
         */
        public double[] colorValues;
        public String valueLabel;
        /** Beschriftung je Datenpunkt; hat Vorrang vor den Probennamen des Datensatzes. */
        public IntFunction<String> labelProvider;
        /** Explizite Gruppenfarben; haben Vorrang vor der automatischen Palette. */
        public java.util.Map<String, Color> groupColors;
    }
}
