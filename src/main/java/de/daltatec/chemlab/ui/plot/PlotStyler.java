package de.daltatec.chemlab.ui.plot;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.shape.Path;
import javafx.scene.text.Font;
import javafx.util.StringConverter;

/**
 * Applies {@link PlotStyle} settings to JavaFX charts and their axes: light/dark themes,
 * gridlines, fonts, tick label formatting with locale-aware decimal separators, and deferred
 * styling of nodes that JavaFX creates asynchronously.
 */
public final class PlotStyler {
    /** Matches any negative-zero spelling (ASCII hyphen or typographic minus). */
    private static final Pattern NEGATIVE_ZERO = Pattern.compile("[-\u2212]0(?:[.,]0+)?");

    /**
     * Applies the complete style to a chart: theme class, gridline visibility, axis fonts, tick
     * label format, title font, and hidden axis labels.
     */
    public static void applyStyle(XYChart<?, ?> chart, PlotStyle style) {
        // Removing both theme classes first keeps repeated calls from leaving light and dark on
        // the chart together.
        chart.getStyleClass().removeAll("plot-light", "plot-dark");
        chart.getStyleClass().add(style.isDark() ? "plot-dark" : "plot-light");
        chart.setHorizontalGridLinesVisible(style.isShowGrid());
        chart.setVerticalGridLinesVisible(style.isShowGrid());
        chart.setHorizontalZeroLineVisible(false);
        chart.setVerticalZeroLineVisible(false);

        Font font = Font.font(style.getFontFamily(), style.getTickFontSize());
        styleAxis(chart.getXAxis(), style, font, style.getXTickRotation());
        styleAxis(chart.getYAxis(), style, font, style.getYTickRotation());

        if (!style.isShowLabels()) {
            chart.getXAxis().setLabel(null);
            chart.getYAxis().setLabel(null);
        }

        // The title node may not exist until the chart skin is built, so the lookup can be
        // deferred.
        setNodeStyleWhenReady(chart, ".chart-title",
            "-fx-font-size: " + style.getTitleSize() + "px; -fx-font-family: '" + style.getFontFamily() + "';");
    }

    /**
     * Applies the line width and dash pattern to each series that is drawn as a path.
     */
    public static void styleSeriesPaths(XYChart<?, ?> chart, PlotStyle style) {
        for (XYChart.Series<?, ?> series : chart.getData()) {
            if (series.getNode() instanceof Path path) {
                path.setStrokeWidth(style.getLineWidth());
                // setAll replaces any earlier dash pattern. An empty dash array draws a solid
                // line.
                path.getStrokeDashArray().setAll(style.getDashArray());
            }
        }
    }

    /**
     * Applies legend visibility and label size.
     */
    public static void styleLegend(XYChart<?, ?> chart, PlotStyle style) {
        chart.setLegendVisible(style.isShowLegend());
        setNodeStyleWhenReady(chart, ".chart-legend", "-fx-font-size: " + style.getLegendFontSize() + "px;");
    }

    private static void styleAxis(Axis<?> axis,
                                  PlotStyle style,
                                  Font font,
                                  double tickRotation) {
        axis.setTickLabelFont(font);
        // The style's offset is used as the tick label rotation angle, in degrees.
        axis.setTickLabelRotation(tickRotation);
        axis.setTickLabelsVisible(true);
        axis.setStyle("-fx-font-size: " + style.getAxisFontSize() + "px; -fx-font-family: '" + style.getFontFamily() + "';");

        if (axis instanceof NumberAxis numberAxis) {
            numberAxis.setMinorTickVisible(style.isShowMinorTicks());
            numberAxis.setMinorTickCount(style.isShowMinorTicks() ? 5 : 0);
            // A non-negative index is the fixed number of decimal places. For example, 2 formats
            // 1.236 as "1.24". A negative index falls back to locale-aware formatting.
            if (style.getTickDecimals() >= 0) {
                final int digits = style.getTickDecimals();
                final String format = "%." + digits + "f";
                numberAxis.setTickLabelFormatter(new StringConverter<>() {
                    @Override
                    public String toString(Number value) {
                        // Locale.US keeps the period as the decimal separator under any default
                        // locale. Snapping first avoids "-0.00" for values such as -0.001 with two
                        // digits.
                        return value == null ? ""
                            : String.format(Locale.US, format, snapToZero(value.doubleValue(), digits));
                    }

                    @Override
                    public Number fromString(String text) {
                        try {
                            return Double.parseDouble(text);
                        } catch (RuntimeException ignored) {
                            // Unparseable text reads as zero instead of throwing.
                            return 0;
                        }
                    }
                });
            } else {
                applyLocaleTickFormatter(numberAxis);
            }
        }
    }

    /** Formats axis ticks locale-aware while suppressing negative zero. */
    public static void applyLocaleTickFormatter(NumberAxis axis) {
        // The default formatter follows the axis tick unit and the default locale. Its output is
        // then converted to US separators.
        NumberAxis.DefaultFormatter localeFormatter = new NumberAxis.DefaultFormatter(axis);
        axis.setTickLabelFormatter(new StringConverter<>() {
            @Override
            public String toString(Number value) {
                return value == null ? ""
                    : stripNegativeZero(normalizeDecimalSeparators(localeFormatter.toString(value)));
            }

            @Override
            public Number fromString(String text) {
                try {
                    // Labels use US conventions, so commas are grouping separators and "1,234.5"
                    // parses as 1234.5. If parsing still fails, the locale formatter gets the
                    // original text.
                    return Double.parseDouble(text.replace(",", ""));
                } catch (RuntimeException ignored) {
                    return localeFormatter.fromString(text);
                }
            }
        });
    }

    /**
     * Normalizes a formatted number to US conventions. Leaves the text untouched when the
     * default format locale already uses US symbols and converts locale-specific
     * separators/digit shapes otherwise.
     */
    public static String normalizeDecimalSeparators(String numberText) {
        if (numberText == null || numberText.isEmpty()) {
            return numberText;
        }
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(
            Locale.getDefault(Locale.Category.FORMAT));
        char decimal = symbols.getDecimalSeparator();
        char grouping = symbols.getGroupingSeparator();
        char minus = symbols.getMinusSign();
        char zeroDigit = symbols.getZeroDigit();
        // Nothing needs rewriting when the format locale already uses US symbols.
        if (decimal == '.' && grouping == ',' && minus == '-' && zeroDigit == '0') {
            return numberText;
        }
        StringBuilder text = new StringBuilder(numberText.length());
        for (int i = 0; i < numberText.length(); i++) {
            char ch = numberText.charAt(i);
            if (ch == decimal) {
                text.append('.');
            } else if (ch == grouping) {
                text.append(',');
            } else if (ch == minus || ch == '\u2212') {
                text.append('-');
            } else if (zeroDigit != '0' && ch >= zeroDigit && ch <= zeroDigit + 9) {
                text.append((char) ('0' + (ch - zeroDigit)));
            } else {
                text.append(ch);
            }
        }
        return text.toString();
    }

    /** Snaps values below half of the displayed digits' resolution to exact zero. */
    public static double snapToZero(double value, int decimalPlaces) {
        // With 2 decimal places the threshold is 0.005, so -0.004 becomes 0.0 and prints as "0.00"
        // instead of "-0.00".
        return Math.abs(value) < 0.5 * Math.pow(10.0, -decimalPlaces) ? 0.0 : value;
    }

    /** Removes a leading minus from values that display as negative zero. */
    public static String stripNegativeZero(String tickLabel) {
        if (tickLabel != null && NEGATIVE_ZERO.matcher(tickLabel).matches()) {
            // Only the leading sign is dropped, so "-0,00" becomes "0,00". Labels such as "-0.5"
            // don't match and keep their sign.
            return tickLabel.substring(1);
        }
        return tickLabel;
    }

    /**
     * Sets a style on a chart node, deferring until JavaFX makes the node available. The attempt
     * runs later on the FX thread and once more each time the chart is attached to a new scene.
     */
    private static void setNodeStyleWhenReady(Node source, String selector, String style) {
        // When the node already exists it is styled at once, and no deferred attempt or listener
        // is registered.
        Node directMatch = source.lookup(selector);
        if (directMatch != null) {
            directMatch.setStyle(style);
            return;
        }

        Runnable deferredApply = () -> {
            Node planned = source.lookup(selector);
            if (planned != null) {
                planned.setStyle(style);
            }
        };
        // This retries after the current pulse. If the node is still missing then, the style is
        // not applied.
        Platform.runLater(deferredApply);
        // Attaching to a scene can create the node, so every new scene triggers another attempt.
        // This listener is never removed.
        source.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene != null) {
                Platform.runLater(deferredApply);
            }
        });
    }

    /** Returns the custom title stored for the key, or the fallback when it is blank. */
    public static String getTitleOr(PlotStyle style, String key, String fallback) {
        return orDefault(style.labelsFor(key).title, fallback);
    }

    /** Returns the custom X-axis label stored for the key, or the fallback when it is blank. */
    public static String getXLabelOr(PlotStyle style, String key, String fallback) {
        return orDefault(style.labelsFor(key).xLabel, fallback);
    }

    /** Returns the custom Y-axis label stored for the key, or the fallback when it is blank. */
    public static String getYLabelOr(PlotStyle style, String key, String fallback) {
        return orDefault(style.labelsFor(key).yLabel, fallback);
    }

    /** Returns the custom Z-axis label stored for the key, or the fallback when it is blank. */
    public static String getZLabelOr(PlotStyle style, String key, String fallback) {
        return orDefault(style.labelsFor(key).zLabel, fallback);
    }

    private static String orDefault(String value, String fallback) {
        // Whitespace-only overrides count as unset and also yield the fallback.
        return (value == null || value.isBlank()) ? fallback : value;
    }
}
